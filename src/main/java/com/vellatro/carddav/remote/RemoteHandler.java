/*
 * Implements IRemoteHandler over a single CardDav client that every method forwards to.
 * loadResourcesInfo walks the client's new-resource paths and keys each by its file name without
 * ".vcf". loadResourcesData turns relative paths into URLs, runs one multiget and, only if it
 * reports success, loads the vCards into the caller's map. Create and update skip entries with
 * empty content and only log a false result, so one failed resource does not stop the rest, while
 * exceptions from the client end the loop.
 */
package com.vellatro.carddav.remote;

import android.text.TextUtils;
import android.util.Log;

import com.vellatro.dav.CardDav;
import com.vellatro.dav.exceptions.DavReadOnlyException;
import com.vellatro.dav.exceptions.UnauthorizedException;
import com.vellatro.sync.SyncImpl.LocalEntity;
import com.vellatro.sync.SyncImpl.RemoteEntity;
import com.vellatro.sync.entities.VCardEntity;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

public class RemoteHandler implements IRemoteHandler {
	private String TAG = RemoteHandler.class.getName();
	private CardDav mDav;

	public RemoteHandler(CardDav dav) {
		mDav = dav;
	}

	@Override
	public void loadResourcesData(Set<String> syncPaths,
			Map<String, VCardEntity> newRemoteEntities) {
		// A null or empty set sends no request and leaves the map unchanged.
		if (syncPaths == null || syncPaths.size() <= 0) {
			return;
		}
		Set<String> urls = new HashSet<String>();
		Iterator<String> iter = syncPaths.iterator();
		while (iter.hasNext()) {
			String path = iter.next();
			// Paths become full URLs; the HashSet keeps only one copy of any URL that repeats.
			urls.add(mDav.makeUrl(path));
		}
		boolean status = mDav.multiget(urls);
		// When multiget reports failure the map is left unchanged and nothing is signalled to the
		// caller.
		if (status) {
			mDav.loadResourceData(newRemoteEntities);
		}
	}

	@Override
	public void createResources(Map<String, LocalEntity> createResource)
			throws ClientProtocolException, DavReadOnlyException, IOException,
			UnauthorizedException {

		for (String str : createResource.keySet()) {
			LocalEntity curEntity = createResource.get(str);
			String content = curEntity.getContent();
			// Entries with no content are skipped without any request.
			if (!TextUtils.isEmpty(content)) {
				boolean success = mDav.createResource(curEntity);
				if (!success) {
					Log.e(TAG, "create resource failed!");
				}
			}
		}
	}

	@Override
	public void loadResourcesInfo(Map<String, RemoteEntity> remoteInfo) {
		Iterator<String> iterator = mDav.getNewResourceIterator();
		while (iterator.hasNext()) {
			String filePath = iterator.next();
			String id;
			// E.g. "/card/abc.vcf" gives "abc" and "/card/abc" gives "abc"; a path with no slash
			// uses the whole name, since lastIndexOf returns -1.
			if (filePath.endsWith(".vcf")) {
				id = filePath.substring(filePath.lastIndexOf("/") + 1, filePath.lastIndexOf('.'));
			} else {
				id = filePath.substring(filePath.lastIndexOf("/") + 1);
			}
			String etag = mDav.getEtag(filePath);
			RemoteEntity remoteEntity = new RemoteEntity(filePath, id, etag);
			// Two paths that reduce to the same id leave only the later one in the map.
			remoteInfo.put(id, remoteEntity);
		}
	}

	@Override
	public boolean checkUrl() throws ClientProtocolException, IOException,
			UnauthorizedException, DavReadOnlyException {
		return mDav.checkUrl();
	}

	@Override
	public void deleteResource(Set<String> deleteResource)
			throws ClientProtocolException, DavReadOnlyException, IOException,
			UnauthorizedException {
		// Paths are passed as given, without makeUrl; an exception stops the deletes still left.
		for (String resourceRelPath : deleteResource) {
			mDav.deleteResource(resourceRelPath);
		}
	}

	@Override
	public void updateResources(Map<String, LocalEntity> updateResource)
			throws ClientProtocolException, DavReadOnlyException, IOException,
			UnauthorizedException {

		for (String str : updateResource.keySet()) {
			LocalEntity curEntity = updateResource.get(str);
			String content = updateResource.get(str).getContent();
			// As in createResources, entries with empty content are skipped and a failed update is
			// only logged.
			if (!TextUtils.isEmpty(content)) {
				boolean success = mDav.updateResource(curEntity);
				if (!success) {
					Log.e(TAG, "update remote source failed!");
				}
			}
		}
	}

}
