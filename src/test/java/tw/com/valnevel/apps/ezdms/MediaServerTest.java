/*
 * End-to-end Robolectric tests that start MediaServerService as Android would and talk to it over
 * real sockets. The device description and SOAP actions are reached on the UPnP stream port, and
 * media bytes on the content port. Each test gets a fresh temporary media folder indexed by the
 * MediaStoreProvider stub, a started Service, and a destroy afterwards. start waits for
 * ContentTree.address to appear, because the host of every URL comes from it. Connectivity is
 * simulated by setting the shadow ConnectivityManager's active network and delivering the
 * broadcast on the main looper.
 */
package tw.com.valnevel.apps.ezdms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.MediaStoreProvider;
import tw.com.valnevel.apps.ezdms.server.Constants;
import tw.com.valnevel.apps.ezdms.server.content.ContentTree;

/** Through the Service as a phone starts it; run inside a network namespace (README). */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

	@Rule
	public TemporaryFolder media = new TemporaryFolder();
	private final byte[] data = new byte[1000];
	private ServiceController<MediaServerService> service;
	private String host;
	private String udn;
	private String song;

	@Before
	public void startOverMedia() throws Exception {
		// (i * 7) mod 256 walks through every byte value in each 256 bytes. A range answered from
		// an offset that is wrong by anything other than a multiple of 256 therefore fails the
		// comparison.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		Files.write(media.newFile("a.jpg").toPath(), new byte[1]);
		Files.write(media.newFile("b.jpeg").toPath(), new byte[1]);
		Files.write(media.newFile("c.mp3").toPath(), data);
		// d.mp3 exists while the provider indexes the folder, so it gets audio row 2, and it is
		// deleted afterwards. The tree then lists it, but its URL answers 404.
		File gone = media.newFile("d.mp3");
		ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(media.getRoot()));
		gone.delete();
		start();
		// Audio row 1 is c.mp3, because the provider numbers files in name order.
		song = "http://" + host + ":" + Constants.CONTENT_SERVER_PORT + "/audio/1.mp3";
	}

	private void start() throws Exception {
		// Cleared so that the loop below waits for the address of this start, not one left behind
		// by an earlier Service.
		ContentTree.address = null;
		service = Robolectric.buildService(MediaServerService.class).create();
		// Read back after create, so that a restart can compare it with the first value.
		udn = PreferenceManager.getDefaultSharedPreferences(service.get()).getString(Constants.PREF_UDN, "");
		// Polls up to 100 times at 100 ms. If address is still null afterwards, the split below
		// throws and the test fails.
		for (int i = 0; i < 100 && ContentTree.address == null; i++)
			Thread.sleep(100);
		// address has the form host:port. Only the host is kept, because the ports come from
		// Constants.
		host = ContentTree.address.split(":")[0];
		awaitPort(Constants.CONTENT_SERVER_PORT, true);
	}

	@After
	public void stop() {
		service.destroy();
	}

	private boolean isOpen(int port) {
		try (Socket socket = new Socket(host, port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void awaitPort(int port, boolean open) throws InterruptedException {
		// The same 10-second polling as in start. The final assert reports a port that never
		// reached the wanted state.
		for (int i = 0; i < 100 && isOpen(port) != open; i++)
			Thread.sleep(100);
		assertEquals(open, isOpen(port));
	}

	// A path is the device's.
	private HttpURLConnection http(String url) throws IOException {
		return (HttpURLConnection) new URL(url.startsWith("/") ? "http://" + host + ":" + Constants.UPNP_STREAM_PORT + "/dev/" + udn + url : url).openConnection();
	}

	private static String body(HttpURLConnection c) throws IOException {
		// Error statuses carry their body on the error stream. ISO-8859-1 maps each byte to one
		// char, so binary bodies compare byte for byte with data.
		return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "ISO-8859-1");
	}

	/** The answer of a UPnP action, its DIDL unescaped. */
	private String soap(String service, String action, String arguments) throws IOException {
		String type = "urn:schemas-upnp-org:service:" + service + ":1";
		HttpURLConnection c = http("/svc/upnp-org/" + service + "/action");
		c.setDoOutput(true);
		c.setRequestProperty("SOAPACTION", "\"" + type + "#" + action + "\"");
		c.setRequestProperty("Content-Type", "text/xml");
		c.getOutputStream().write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:" + action + " xmlns:u=\"" + type + "\">"
				+ arguments + "</u:" + action + "></s:Body></s:Envelope>").getBytes());
		// Only these three entities are undone, which is enough to match the DIDL tags and
		// attributes in the Result element as plain text.
		return body(c).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"");
	}

	private String browse(String id, String flag, int start, int count) throws IOException {
		return soap("ContentDirectory", "Browse", "<ObjectID>" + id + "</ObjectID><BrowseFlag>Browse" + flag + "</BrowseFlag><Filter>*</Filter><StartingIndex>"
				+ start + "</StartingIndex><RequestedCount>" + count + "</RequestedCount><SortCriteria></SortCriteria>");
	}

	@Test
	public void startAnnouncesTheDeviceUnderAKeptUdnAndStopEndsBothServers() throws Exception {
		String description = body(http("/desc"));
		for (String part : new String[] {"<UDN>uuid:" + udn + "<", "device:MediaServer:1<", "<friendlyName>robolectric robolectric<",
				"<manufacturer>" + Constants.MANUFACTURER + "<", "<modelName>" + Constants.MODEL_NAME + "<", ">DMS-1.50<", ">M-DMS-1.50<",
				"/icon48.png<", "/icon120.png<", "service:ContentDirectory:1<", "service:ConnectionManager:1<"})
			assertTrue(part, description.contains(part));

		// After destroy, both the stream port and the content port must be closed. A second start
		// must then read back the same UDN.
		service.destroy();
		awaitPort(Constants.UPNP_STREAM_PORT, false);
		assertFalse(isOpen(Constants.CONTENT_SERVER_PORT));

		String first = udn;
		start();
		assertEquals(first, udn);
		assertTrue(body(http("/desc")).contains(udn));
	}

	@Test
	public void connectionManagerAnswers() throws Exception {
		assertTrue(soap("ConnectionManager", "GetProtocolInfo", "").contains("<Source>"));
		assertTrue(soap("ConnectionManager", "GetCurrentConnectionIDs", "").contains("<ConnectionIDs>"));
	}

	private void broadcast(NetworkInfo networkInfo) {
		// The shadow's active network is what AndroidRouter's receiver reads. Idling the main
		// looper delivers the broadcast before this method returns.
		shadowOf(service.get().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(networkInfo);
		service.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void contentServerFollowsConnectivity() throws Exception {
		// A broadcast that leaves the phone connected restarts nothing: an open connection stays.
		try (Socket socket = new Socket(host, Constants.CONTENT_SERVER_PORT)) {
			// Rebroadcasting the current network makes AndroidRouter.enable see no change of
			// state, so the socket opened before the broadcast still gets a reply.
			broadcast(service.get().getSystemService(ConnectivityManager.class).getActiveNetworkInfo());
			socket.getOutputStream().write("GET /image/1 HTTP/1.0\r\n\r\n".getBytes());
			assertTrue(socket.getInputStream().read() >= 0);
		}
		// With no active network the router is disabled, and the content port must then close.
		broadcast(null);
		awaitPort(Constants.CONTENT_SERVER_PORT, false);
		broadcast(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		awaitPort(Constants.CONTENT_SERVER_PORT, true);
	}

	@Test
	public void browseListsTheMediaByKindAndItsUrlsServeTheFiles() throws Exception {
		String root = browse("0", "DirectChildren", 0, 0);
		for (String id : new String[] {"image\" parentID=\"0\"", "audio\" parentID=\"0\"", "video\" parentID=\"0\""})
			assertTrue(id, root.contains("id=\"" + id));
		// childCount is 2 because a.jpg and b.jpeg are the only images.
		assertTrue(root.contains("<container childCount=\"2\" id=\"image\""));

		String audio = browse("audio", "DirectChildren", 0, 0);
		assertTrue(audio.contains("<dc:title>c</dc:title><dc:creator>" + Constants.CREATOR + "</dc:creator>"));
		assertTrue(audio.contains("protocolInfo=\"http-get:*:audio/mpeg:*\" size=\"1000\">" + song + "<"));
		HttpURLConnection download = http(song);
		// The download must match data byte for byte and carry the MIME type from the provider's
		// row.
		assertEquals(new String(data, "ISO-8859-1"), body(download));
		assertEquals("audio/mpeg", download.getContentType());

		// Paging; "jpeg" has four letters, so its URL has no extension.
		String images = browse("image", "DirectChildren", 1, 1);
		// StartingIndex 1 and RequestedCount 1 over two images return one of two, which is image
		// row 2, b.
		assertTrue(images.contains("<NumberReturned>1<") && images.contains("<TotalMatches>2<"));
		assertTrue(images.contains("<dc:title>b<") && images.contains(":" + Constants.CONTENT_SERVER_PORT + "/image/2<"));
		assertFalse(images.contains("<dc:title>a<"));

		String item = browse("image-1", "Metadata", 0, 0);
		assertTrue(item.contains("<item id=\"image-1\" parentID=\"image\"") && item.contains("/image/1.jpg<"));
		// 701 is the ContentDirectory error code for no such object.
		assertTrue(browse("nothing", "DirectChildren", 0, 0).contains("<errorCode>701<"));
	}

	private void assertRange(String range, int status, String contentRange, int from, int to) throws Exception {
		HttpURLConnection c = http(song);
		c.setRequestProperty("Range", range);
		String body = body(c);
		assertEquals(range, status, c.getResponseCode());
		assertEquals(range, contentRange, c.getHeaderField("Content-Range"));
		// A 416 carries no part of the file, so only its status and Content-Range are checked.
		if (status != 416)
			assertEquals(range, new String(data, from, to - from, "ISO-8859-1"), body);
	}

	@Test
	public void rangesAnswerExactlyTheirBytes() throws Exception {
		assertRange("bytes=100-199", 206, "bytes 100-199/1000", 100, 200);
		assertRange("bytes=900-5000", 206, "bytes 900-999/1000", 900, 1000);
		// bytes=-100 asks for the last 100 bytes, 900 to 999. In the line above, 900-5000 was cut
		// off at the file's end.
		assertRange("bytes=-100", 206, "bytes 900-999/1000", 900, 1000);
		assertRange("bytes=100-", 206, "bytes 100-999/1000", 100, 1000);
		// A start at the file's length lies outside the file, so the answer is 416.
		assertRange("bytes=1000-", 416, "bytes 0-0/1000", 0, 0);
	}

	@Test
	public void badRequestsAnswer404() throws Exception {
		// In order, these are: a kind that does not exist, a name instead of a row id, a row id
		// with no row, and the row of the deleted d.mp3.
		for (String path : new String[] {"/other/1.mp3", "/audio/c.mp3", "/audio/9.mp3", "/audio/2.mp3"})
			assertEquals(path, 404, http("http://" + host + ":" + Constants.CONTENT_SERVER_PORT + path).getResponseCode());
		// Requests at once each get their own answer.
		IntStream.range(0, 400).parallel().forEach(i -> {
			try {
				// The lambda cannot throw checked exceptions, so an IOException is rethrown as an
				// AssertionError, which fails the test.
				assertTrue(body(http(song.replace("1.", "2."))).startsWith("<h1>404"));
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		});
	}
}
