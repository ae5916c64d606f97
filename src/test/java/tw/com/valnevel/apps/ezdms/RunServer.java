/*
 * Manual run, not an assertion test. It registers the MediaStoreProvider stub over the folder
 * named by -Dmedia, creates the Service, and keeps it up for -Dseconds seconds, 60 by default.
 */
package tw.com.valnevel.apps.ezdms;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;

import stubs.MediaStoreProvider;

/** The README's run: the server over the files of -Dmedia for -Dseconds seconds, as a phone runs it. */
@RunWith(RobolectricTestRunner.class)
public class RunServer {

	@Test
	public void run() throws Exception {
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(new File(System.getProperty("media"))));
		ServiceController<MediaServerService> service = Robolectric.buildService(MediaServerService.class).create();
		for (long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60); System.currentTimeMillis() < end; Thread.sleep(100))
			shadowOf(Looper.getMainLooper()).idle();
		service.destroy();
	}
}
