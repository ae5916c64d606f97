/*
 * Answers ContentDirectory Browse requests from the ContentTree. It takes the requested object, or
 * its children with containers before items, and cuts that list to the requested page. The page is
 * then serialized to DIDL-Lite with Cling's parser. An unknown id gives NO_SUCH_OBJECT, and a
 * serialization failure gives CANNOT_PROCESS.
 */
package tw.com.valnevel.apps.ezdms.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.fourthline.cling.support.contentdirectory.AbstractContentDirectoryService;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryErrorCode;
import org.fourthline.cling.support.contentdirectory.ContentDirectoryException;
import org.fourthline.cling.support.contentdirectory.DIDLParser;
import org.fourthline.cling.support.model.BrowseFlag;
import org.fourthline.cling.support.model.BrowseResult;
import org.fourthline.cling.support.model.DIDLContent;
import org.fourthline.cling.support.model.DIDLObject;
import org.fourthline.cling.support.model.SortCriterion;
import org.fourthline.cling.support.model.container.Container;

import tw.com.valnevel.apps.ezdms.server.content.ContentTree;

/**
 * The ContentDirectory:1 service: browses ContentTree.
 */
public class ContentDirectoryService extends AbstractContentDirectoryService {

	public ContentDirectoryService(Context context) {
		ContentTree.context = context;
	}

	@Override
	public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults, SortCriterion[] orderby) throws ContentDirectoryException {
		// The first call builds the whole tree from MediaStore, so it needs ContentTree.context,
		// which the constructor sets.
		DIDLObject object = ContentTree.getObject(objectID);
		if (object == null)
			throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
		List<DIDLObject> objects = new ArrayList<DIDLObject>();
		if (browseFlag == BrowseFlag.METADATA) {
			objects.add(object);
		} else if (object instanceof Container) {
			objects.addAll(((Container) object).getContainers());
			objects.addAll(((Container) object).getItems());
		}
		// Browsing the children of an item leaves the list empty, which gives an empty page rather
		// than an error.
		int total = objects.size();
		// Both ends are clamped to the list. With two children, StartingIndex 1 and RequestedCount
		// 1 give from 1 and to 2, so one object. StartingIndex 5 gives from 2 and to 2, an empty
		// page instead of an exception from subList.
		int from = (int) Math.min(firstResult, total);
		// RequestedCount 0 asks for all.
		int to = maxResults == 0 ? total : (int) Math.min(from + maxResults, total);
		DIDLContent didl = new DIDLContent();
		for (DIDLObject o : objects.subList(from, to))
			didl.addObject(o);
		try {
			// NumberReturned is the page size and TotalMatches the unpaged count, 1 and 2 in the
			// example above.
			return new BrowseResult(new DIDLParser().generate(didl), to - from, total);
		} catch (Exception e) {
			throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
		}
	}
}
