/*
 * Publishes the Android device as a UPnP MediaServer through Cling and runs the embedded Jetty
 * server that streams its media. The constructor loads or creates a persistent UDN, registers a
 * registry listener and adds a local device built from a ContentDirectory service and a
 * ConnectionManager service. When the registry reports that device as added, the listener starts
 * the content server and subscribes to router events. A router enable restarts the content server,
 * a disable stops it, and registry shutdown stops it too. The chosen host and port are written to
 * ContentTree.address.
 */
package tw.com.valnevel.apps.ezdms.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.fourthline.cling.UpnpService;
import org.fourthline.cling.binding.LocalServiceBindingException;
import org.fourthline.cling.binding.annotations.AnnotationLocalServiceBinder;
import org.fourthline.cling.model.DefaultServiceManager;
import org.fourthline.cling.model.NetworkAddress;
import org.fourthline.cling.model.ValidationException;
import org.fourthline.cling.model.meta.DeviceDetails;
import org.fourthline.cling.model.meta.DeviceIdentity;
import org.fourthline.cling.model.meta.Icon;
import org.fourthline.cling.model.meta.LocalDevice;
import org.fourthline.cling.model.meta.LocalService;
import org.fourthline.cling.model.meta.ManufacturerDetails;
import org.fourthline.cling.model.meta.ModelDetails;
import org.fourthline.cling.model.meta.RemoteDevice;
import org.fourthline.cling.model.types.DLNADoc;
import org.fourthline.cling.model.types.DeviceType;
import org.fourthline.cling.model.types.UDADeviceType;
import org.fourthline.cling.model.types.UDN;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.registry.RegistryListener;
import org.fourthline.cling.support.connectionmanager.ConnectionManagerService;

import tw.com.valnevel.apps.ezdms.AndroidRouter;
import tw.com.valnevel.apps.ezdms.R;
import tw.com.valnevel.apps.ezdms.server.content.ContentTree;

@SuppressWarnings({"unchecked", "rawtypes"})

public class MediaServer {

	private static final String LOGTAG = MediaServer.class.getSimpleName();

	private Context context;
	private ContentServer contentServer;
	private UpnpService upnpService;
	private SharedPreferences sharedPreferences;
	private String udn;
	private LocalService<ContentDirectoryService> contentDirectoryService;
	private LocalService<ConnectionManagerService> connectionManagerService;
	// One instance is created here so the same listener is added in localDeviceAdded and removed
	// in beforeShutdown.
	private UpnpRouterListener upnpRouterListener = new UpnpRouterListener();

	public MediaServer(Context context, UpnpService upnpService) {

		this.context = context;
		this.upnpService = upnpService;
	
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// An empty value means no UDN has been stored yet. A random UUID is then generated and
		// committed, so later launches advertise the same device.
		udn = sharedPreferences.getString(Constants.PREF_UDN, "");
		if (udn.equals("")) {
			udn = UUID.randomUUID().toString();
			sharedPreferences.edit().putString(Constants.PREF_UDN, udn).commit();
		}
	
		// The listener is registered before the device is added, so the addition of this device
		// reaches it.
		this.upnpService.getRegistry().addListener(new UpnpServiceListener());
	
		// Failures are only printed. If the device is not added, the listener never sees a
		// matching UDN, so it never starts the content server.
		try {
			LocalDevice localDevice = createDevice(createLocalService());
			this.upnpService.getRegistry().addDevice(localDevice);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected LocalService[] createLocalService() {

		// The binder builds the service model from the class annotations. The overridden
		// createServiceInstance builds the ContentDirectoryService with the Android context.
		contentDirectoryService = new AnnotationLocalServiceBinder().read(ContentDirectoryService.class);
		contentDirectoryService.setManager(new DefaultServiceManager<ContentDirectoryService>(contentDirectoryService, null) {
			@Override
			protected ContentDirectoryService createServiceInstance() {
		        return new ContentDirectoryService(context);
		    }
		});
		connectionManagerService = new AnnotationLocalServiceBinder().read(ConnectionManagerService.class);
		connectionManagerService.setManager(new DefaultServiceManager<ConnectionManagerService>(connectionManagerService, null) {
			@Override
			protected ConnectionManagerService createServiceInstance() {
		        return new ConnectionManagerService();
		    }
		});
		return new LocalService[] {contentDirectoryService, connectionManagerService};

	}

	protected LocalDevice createDevice(LocalService[] services) throws ValidationException, LocalServiceBindingException, IOException {

		// The friendly name comes from the phone's manufacturer and model. The DLNA entries
		// declare DMS and M-DMS at version 1.5.
		DeviceType type = new UDADeviceType("MediaServer", 1);
		DeviceDetails details = new DeviceDetails(
			Build.MANUFACTURER + " " + Build.MODEL,
			new ManufacturerDetails(Constants.MANUFACTURER, Constants.MANUFACTURER_URL),
			new ModelDetails(Constants.MODEL_NAME, Constants.MODEL_DESCRIPTION, Constants.MODEL_NUMBER),
			new DLNADoc[] {
				new DLNADoc("DMS", DLNADoc.Version.V1_5),
				new DLNADoc("M-DMS", DLNADoc.Version.V1_5)
			},
			null
		);
		// Two PNG icons, 48 and 120 pixels with 8-bit depth, are read from app resources.
		Icon[] icons = new Icon[] {
				new Icon("image/png", 48, 48, 8, "icon48.png",
						context.getResources().openRawResource(R.drawable.icon48)),
				new Icon("image/png", 120, 120, 8, "icon120.png",
						context.getResources().openRawResource(R.drawable.icon120))
		};
		
		// The identity uses the persisted UDN, which lets localDeviceAdded recognise this device.
		return new LocalDevice(
				new DeviceIdentity(UDN.valueOf(udn)),
				type,
				details,
				icons,
				services
		);
    }

	public void startContentServer() {

		Log.i(LOGTAG, "startContentServer()");
		try {
			// Only the first site-local stream server address is used
			List<Connector> connectors = new ArrayList<Connector>();
			// Only the first site-local stream-server address is bound, on CONTENT_SERVER_PORT.
			// ContentTree.address then becomes "host:50921".
			List<NetworkAddress> networkAddressList = upnpService.getRouter().getActiveStreamServers(null);
			for (NetworkAddress addr: networkAddressList) {
				if (!addr.getAddress().isSiteLocalAddress())
					continue;
				Log.i(LOGTAG, "ContentDirectory service address=" + addr.getAddress().getHostAddress());
				SocketConnector con = new SocketConnector();
				con.setHost(addr.getAddress().getHostAddress());
				con.setPort(Constants.CONTENT_SERVER_PORT);
		    	connectors.add(con);
		    	ContentTree.address = con.getHost() + ":" + con.getPort();
		    	break;
			}

			// If no address is site-local, the connector array is empty and ContentTree.address
			// keeps its previous value.
			contentServer = new ContentServer(connectors.toArray(new Connector[connectors.size()]));

			// A single root context without sessions or security maps ContentServlet to every
			// path.
			ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS | ServletContextHandler.NO_SECURITY);
			context.setContextPath("/");
	        context.addServlet(new ServletHolder(new ContentServlet()), "/*");
	        contentServer.setHandler(context);

	        // The server version header is left out and a Date header is sent.
	        contentServer.setSendServerVersion(false);
	        contentServer.setSendDateHeader(true);
	        contentServer.start();

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void stopContentServer() {
		Log.i(LOGTAG, "stopContentServer()");
		// A null field makes repeated calls do nothing. The field is cleared only when stop
		// succeeds.
		if (contentServer != null) {
			try {
				contentServer.stop();
				contentServer = null;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void restartContentServer() {
		Log.i(LOGTAG, "restartContentServer()");
		// ContentTree is reset first. The new address is written again by startContentServer.
		ContentTree.reset();
		stopContentServer();
		startContentServer();
	}

	public class UpnpServiceListener implements RegistryListener {
		private final String TAG = UpnpServiceListener.class.getSimpleName();
		/**
		 * Router events are unsubscribed before the content server stops, so a late onEnabled
		 * cannot restart it during shutdown.
		 */
		public void beforeShutdown(Registry registry) {
			Log.i(TAG, "beforeShutdown()");
			((AndroidRouter)registry.getUpnpService().getRouter()).removeListener(upnpRouterListener);
			stopContentServer();
		}
		public void afterShutdown() {
			Log.i(TAG, "afterShutdown()");
		}
		public void remoteDeviceDiscoveryStarted(Registry registry, RemoteDevice device) {
		}
		public void remoteDeviceDiscoveryFailed(Registry registry, RemoteDevice device, Exception ex) {
		}
		public void remoteDeviceAdded(Registry registry, RemoteDevice device) {
		}
		public void remoteDeviceUpdated(Registry registry, RemoteDevice device) {
		}
		public void remoteDeviceRemoved(Registry registry, RemoteDevice device) {
		}
		public void localDeviceAdded(Registry registry, LocalDevice device) {
			Log.i(TAG, "localDeviceAdded() " + device.getIdentity().toString());
			// Only the device with this server's UDN starts the content server and subscribes to
			// router events. Other local devices are only logged.
			if (device.getIdentity().getUdn().getIdentifierString().equals(udn)) {
				startContentServer();
				((AndroidRouter)registry.getUpnpService().getRouter()).addListener(upnpRouterListener);
			}
		}
		public void localDeviceRemoved(Registry registry, LocalDevice device) {
			Log.i(TAG, "localDeviceRemoved()");
		}
	}

	public class UpnpRouterListener implements AndroidRouter.RouterListener {
		private final String TAG = UpnpRouterListener.class.getSimpleName();
		public void onShutdown() {
			Log.i(TAG, "onShutdown()");
		}
		public void onEnabled() {
			Log.i(TAG, "onEnabled()");
			// Restarting rebinds the connector to the address of the newly active network.
			restartContentServer();
		}
		public void onDisabled() {
			Log.i(TAG, "onDisabled()");
			// The server is stopped while networking is disabled and started again by onEnabled.
			stopContentServer();
		}
	}

}
