/*
 * Android Service that owns the UPnP stack. onCreate points ContentTree at this context, starts a
 * Cling service whose router is an AndroidRouter tied to this Service, and then builds the
 * MediaServer on the running stack. onDestroy shuts the stack down, which also unregisters the
 * router's connectivity receiver.
 */
package tw.com.valnevel.apps.ezdms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.fourthline.cling.DefaultUpnpServiceConfiguration;
import org.fourthline.cling.UpnpService;
import org.fourthline.cling.UpnpServiceImpl;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.transport.Router;

import tw.com.valnevel.apps.ezdms.server.Constants;
import tw.com.valnevel.apps.ezdms.server.MediaServer;
import tw.com.valnevel.apps.ezdms.server.content.ContentTree;

/** Starts the UPnP stack and the MediaServer device on create; shuts the stack down on destroy. */
public class MediaServerService extends Service {

	private UpnpService upnpService;

	@Override
	public void onCreate() {
		super.onCreate();
		ContentTree.context = this;
		// The public constructors refuse to run where android.os.Build exists.
		upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration(Constants.UPNP_STREAM_PORT, 0, false) {}) {
			@Override
			protected Router createRouter(ProtocolFactory protocolFactory, Registry registry) {
				// Swapping in AndroidRouter is what makes the stack enable and disable itself with
				// the phone's network, instead of staying up regardless of connectivity.
				return new AndroidRouter(getConfiguration(), protocolFactory, MediaServerService.this);
			}
		};
		upnpService.startup();
		new MediaServer(this, upnpService);
	}

	@Override
	public void onDestroy() {
		upnpService.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means clients cannot bind; the Service only runs between create and destroy.
		return null;
	}
}
