/*
 * Keeps the DIDL objects served by the ContentDirectory in one static map keyed by id, built
 * lazily by getObject from three MediaStore queries. Both public static fields must be set before
 * the first getObject. context is used for the queries, and address is written into every resource
 * URL, so a tree built while address is null has URLs whose host reads null. Every access to the
 * map is synchronized on the class. reset only clears the map, so the next lookup rebuilds it from
 * current MediaStore rows and the current address.
 */
package tw.com.valnevel.apps.ezdms.server.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.Item;
import org.fourthline.cling.support.model.item.VideoItem;
import org.fourthline.cling.util.MimeType;

import tw.com.valnevel.apps.ezdms.server.Constants;

/**
 * The DIDL tree: root "0" holds one container each for images, audio and video, which hold the
 * MediaStore rows of their kind. Built on first use; reset() drops it, since its URLs carry the
 * address.
 */
public class ContentTree {

	private static final String ROOT_ID = "0";

	public static Context context;
	public static String address;

	private static Map<String, DIDLObject> objects;

	public static synchronized void reset() {
		objects = null;
	}

	public static synchronized DIDLObject getObject(String id) {
		if (objects == null) {
			objects = new HashMap<String, DIDLObject>();
			// The root's parent id is -1 because it has none. Its child count is filled in after
			// the three containers are added, which gives 3.
			Container root = new Container(ROOT_ID, "-1", "Root", Constants.CREATOR, new DIDLObject.Class("object.container"), 0);
			objects.put(ROOT_ID, root);
			addContainer(root, "image", "Images", MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ImageItem.CLASS);
			addContainer(root, "audio", "Audio", MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AudioItem.CLASS);
			addContainer(root, "video", "Videos", MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VideoItem.CLASS);
			root.setChildCount(root.getContainers().size());
		}
		return objects.get(id);
	}

	// The container's id is the prefix that ContentServlet takes; an item's is prefix-rowid.
	private static void addContainer(Container root, String prefix, String title, Uri uri, DIDLObject.Class itemClass) {
		// The child count starts at 0 and is set once all rows of this kind have been read.
		Container container = new Container(prefix, ROOT_ID, title, Constants.CREATOR, new DIDLObject.Class("object.container"), 0);
		root.addContainer(container);
		objects.put(prefix, container);
		// No selection and no sort order are given, so items appear in whatever order the provider
		// returns its rows.
		Cursor c = context.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.TITLE, MediaStore.MediaColumns.SIZE}, null, null, null);
		while (c.moveToNext()) {
			String id = c.getString(0);
			String name = new File(c.getString(1)).getName();
			// ContentServlet's pattern takes only a three-letter extension.
			String ext = name.matches(".*\\.\\w{3}") ? name.substring(name.length() - 4) : "";
			Item item = new Item(prefix + "-" + id, prefix, c.getString(3), Constants.CREATOR, itemClass);
			item.addResource(new Res(MimeType.valueOf(c.getString(2)), c.getLong(4), "http://" + address + "/" + prefix + "/" + id + ext));
			container.addItem(item);
			objects.put(item.getId(), item);
		}
		c.close();
		container.setChildCount(container.getItems().size());
	}
}
