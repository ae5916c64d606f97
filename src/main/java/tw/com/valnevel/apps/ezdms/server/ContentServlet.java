/*
 * Serves media files from the device's MediaStore over HTTP. doGet maps a path such as
 * image/42.jpg to a MediaStore collection and a row id, looks up the file's path and MIME type,
 * and streams the file, honouring one byte range from the Range header. A path, prefix, id or file
 * that cannot be resolved ends in the 404 helper. A range that starts at or past the end ends in
 * the 416 helper.
 */
package tw.com.valnevel.apps.ezdms.server;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;

import org.eclipse.jetty.servlet.DefaultServlet;

import tw.com.valnevel.apps.ezdms.server.content.ContentTree;
import tw.com.valnevel.apps.libs.javax.servlet.ServletException;
import tw.com.valnevel.apps.libs.javax.servlet.http.HttpServletRequest;
import tw.com.valnevel.apps.libs.javax.servlet.http.HttpServletResponse;

public class ContentServlet extends DefaultServlet {

	private static final long serialVersionUID = -7268951579323386107L;
	
	private static final String LOGTAG = ContentServlet.class.getSimpleName();
	
	/**
	 * Each read asks for at most this many bytes, or for the bytes still owed if that is fewer.
	 */
	private static final int BUFFER_SIZE = 16 * 1024;
    
	/**
	 * Set on each request; the send helpers are handed their own request's response.
	 */
	protected HttpServletRequest request;
	protected HttpServletResponse response;

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		Log.d(LOGTAG, "GET " + request.getRequestURI());
		
		this.request = request;
		this.response = response;

		// Only the leading slash is removed, so "/audio/7.mp3" becomes "audio/7.mp3". Decoding
		// comes next, so percent-escapes are checked as plain characters.
		String path = request.getRequestURI().replaceFirst("/", "");
		path = URLDecoder.decode(path, "UTF-8");
		// Accepts a word-character prefix, one slash, a decimal id and an optional suffix of any
		// one character plus three word characters. Deeper paths or non-numeric ids get 404.
		if (!path.matches("^\\w+/\\d+(.\\w{3})?$")) {
			sendPageNotFound(response);
			return;
		}
		
		String[] tmps = path.split("/");
		String prefix = tmps[0];
		String itemId;
		// When a dot is present, everything from it on is dropped. The extension plays no part in
		// choosing the file or its MIME type.
		if (tmps[1].indexOf(".") > -1) {
			itemId = tmps[1].substring(0, tmps[1].indexOf("."));
		} else {
			itemId = tmps[1];
		}

		String filePath = null;
		String mimeType = null;
		Uri uri;
		if (prefix.equals("image")) {
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		} else if (prefix.equals("audio")) {
			uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		} else if (prefix.equals("video")) {
			uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else {
			sendPageNotFound(response);
			return;
		}
		// Looks up the row whose _ID equals the id, fetching only the file path and MIME type. The
		// id is passed as a selection argument rather than spliced into the clause. This needs
		// ContentTree.context to be set beforehand.
		Cursor c = ContentTree.context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE}, MediaStore.MediaColumns._ID + " = ?", new String[] {itemId}, null);
		if (c.moveToFirst()) {
			filePath = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
			mimeType = c.getString(c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE));
		}
		// The cursor is closed before any early return, so the 404 path below does not leave it
		// open.
		c.close();
		if (filePath == null) {
			sendPageNotFound(response);
			return;
		}
		
		File f = new File(filePath);
		if (!f.exists()) {
			sendPageNotFound(response);
			return;			
		}

		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
		
			long fileLen = f.length();
			long dataLen = fileLen;
			long startFrom = 0;
			long endAt = -1;
			String range = request.getHeader("range");
			if (range != null) {
				// "bytes=start-end", "bytes=start-" and "bytes=-500" (the last 500 bytes) are parsed.
				if (range.startsWith("bytes=")) {
					range = range.substring("bytes=".length());
					int minus = range.indexOf('-');
					if (minus >= 0) {
						try {
							if (minus == 0) {
								// A suffix longer than the file gives a negative start: the whole file.
								startFrom = fileLen - Long.parseLong(range.substring(1));
							} else {
								startFrom = Long.parseLong(range.substring(0, minus));
								endAt = Long.parseLong(range.substring(minus + 1));
							}
						} catch (NumberFormatException e) {
						}
					} // if
				} // if
			} // if
			// An unrecognised header, such as one without "bytes=", leaves startFrom at 0, so it
			// is still answered as a 206 covering the whole file.
			if (range != null && startFrom >= 0) {
				if (startFrom >= fileLen) {
					in.close();
					sendRequestedRangeNotSatisfiable(response, fileLen);
					return; 
				} // if
				// An open end, or one past the end of the file, is the last byte.
				if (endAt < 0 || endAt >= fileLen) {
					endAt = fileLen - 1;
				} // if
				// Worked example for a 1000-byte file: "bytes=100-" gives start 100, end 999 and
				// length 900, while "bytes=-300" gives start 700 and length 300.
				dataLen = endAt - startFrom + 1;
				if (dataLen < 0) {
					dataLen = 0;
				}
				// Skips to the start offset before copying. Content-Range uses inclusive positions
				// and the total file length.
				in.skip(startFrom);
				response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
				response.setHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
			} // if

			response.setContentType(mimeType);
			// This is the full file size, or the range length when a range applies, so it matches
			// the number of bytes the loop below writes.
			response.setHeader("Content-Length", String.valueOf(dataLen));
			response.setHeader("Accept-Ranges", "bytes");
			response.setHeader("Pragma", "no-cache");
			response.setHeader("Cache-Control", "no-cache, no-store");
			OutputStream out = response.getOutputStream();
			byte[] buf = new byte[BUFFER_SIZE];
			int len;
			// Exactly dataLen bytes are sent.
			while (dataLen > 0 && (len = in.read(buf, 0, (int) Math.min(buf.length, dataLen))) != -1) {
				out.write(buf, 0, len);
				dataLen -= len;
			}
			out.flush();
			out.close();
	
		} finally {
			if (in != null) {
				in.close();
			}
		} // try-finally

	}
	
	/**
	 * Writes a small HTML body. Each caller returns right after calling it, before any file stream
	 * is opened.
	 */
	protected void sendPageNotFound(HttpServletResponse response) throws IOException {
		response.setContentType("text/html");
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		response.getWriter().println("<h1>404 Page not found</h1>");
	}

	/**
	 * Reports the total length in Content-Range so the client can retry with a valid range.
	 */
	protected void sendRequestedRangeNotSatisfiable(HttpServletResponse response, long fileLen) throws IOException {
		response.setContentType("text/html");
		response.setStatus(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
		response.setHeader("Content-Range", "bytes 0-0/" + fileLen);
		response.getWriter().println("<h1>416 Requested Range Not Satisfiable</h1>");
	}
}
