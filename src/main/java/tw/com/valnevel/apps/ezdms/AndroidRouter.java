/*
 * Wraps Cling's router so its enabled state follows Android connectivity. The receiver registered
 * in the constructor calls enable or disable on every connectivity broadcast. Those overrides act
 * only when the superclass reports that the state changed: they acquire or release the multicast
 * lock and tell the listeners. A repeated broadcast with the same outcome therefore does nothing.
 * shutdown unregisters the receiver before the superclass stops, then tells the listeners.
 */
package tw.com.valnevel.apps.ezdms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fourthline.cling.UpnpServiceConfiguration;
import org.fourthline.cling.protocol.ProtocolFactory;
import org.fourthline.cling.transport.RouterException;
import org.fourthline.cling.transport.RouterImpl;

/**
 * Follows Android's connectivity: disabled when the phone has lost its network, enabled when it
 * has one again. A Wi-Fi multicast lock is held while enabled, as Android needs it for SSDP.
 */
public class AndroidRouter extends RouterImpl {

	private static final String LOGTAG = AndroidRouter.class.getSimpleName();

	public interface RouterListener {
		void onShutdown();
		void onEnabled();
		void onDisabled();
	}

	private final Context context;
	private final WifiManager.MulticastLock multicastLock;
	/**
	 * Copy-on-write, so the loops in enable, disable and shutdown walk a snapshot, and a listener
	 * may add or remove listeners from its own callback without a ConcurrentModificationException.
	 */
	private final List<RouterListener> listeners = new CopyOnWriteArrayList<RouterListener>();

	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null active network means there is none, and it is handled the same as a
			// disconnected one.
			NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			try {
				if (networkInfo != null && networkInfo.isConnected())
					enable();
				else
					disable();
			} catch (RouterException e) {
				// The failure is only printed, so the router keeps whatever state the superclass
				// left, and the next broadcast tries again.
				e.printStackTrace();
			}
		}
	};

	public AndroidRouter(UpnpServiceConfiguration configuration, ProtocolFactory protocolFactory, Context context) {
		super(configuration, protocolFactory);
		this.context = context;
		multicastLock = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createMulticastLock(LOGTAG);
		context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void addListener(RouterListener listener) {
		listeners.add(listener);
	}

	public void removeListener(RouterListener listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean enable() throws RouterException {
		if (!super.enable())
			return false;
		// This runs only on a real off-to-on change, so each acquire is matched by one release in
		// disable. The lock counts references by default, and releasing one that is not held
		// throws.
		multicastLock.acquire();
		for (RouterListener listener : listeners)
			listener.onEnabled();
		return true;
	}

	@Override
	public boolean disable() throws RouterException {
		if (!super.disable())
			return false;
		multicastLock.release();
		for (RouterListener listener : listeners)
			listener.onDisabled();
		return true;
	}

	@Override
	public void shutdown() throws RouterException {
		// The receiver is unregistered first, so that no broadcast can re-enable the router while
		// it shuts down.
		context.unregisterReceiver(connectivityReceiver);
		super.shutdown();
		for (RouterListener listener : listeners)
			listener.onShutdown();
	}
}
