/*
 * Holds the device description strings, preference keys and fixed ports used by the media server,
 * its UPnP device and its content HTTP server.
 */
package tw.com.valnevel.apps.ezdms.server;

public interface Constants {

	static final String MANUFACTURER = "Example Vendor";
	static final String MANUFACTURER_URL = "http://www.vendor.example";
	static final String MODEL_NAME = "Example Digital Media Server";
	static final String MODEL_DESCRIPTION = "Example Digital Media Server for Android";
	static final String MODEL_NUMBER = "1.0";
	/**
	 * Preference key for the generated device UDN, which keeps one device identity across
	 * launches.
	 */
	static final String PREF_UDN = "PREF_UDN";
	static final String PREF_SCREEN_ON = "PREF_SCREEN_ON";
	static final int UPNP_STREAM_PORT = 50920;
	static final int CONTENT_SERVER_PORT = 50921;

	static final String CREATOR = "Example Digital Media Server";
	static final boolean IS_MORE_DEBUG = true;

}
