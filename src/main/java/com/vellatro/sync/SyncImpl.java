/*
 * Two-way contact sync between a local store and a remote vCard server, driven by onPerformSync.
 * It first fills mRemoteEntities and mLocalEntities from the two handlers, both keyed by a shared
 * sync id. pairEntities then sorts each key into sets that name what to create, update or remove
 * on each side. syncLocal applies the local-side sets and syncRemote the remote-side ones, both
 * reading the entities and etags left by pairing. A policy of "server" makes the server copy win
 * conflicts; any other value lets the local copy win.
 */
package com.vellatro.sync;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

import com.vellatro.carddav.local.ILocalHandler;
import com.vellatro.carddav.remote.IRemoteHandler;
import com.vellatro.dav.exceptions.DavReadOnlyException;
import com.vellatro.dav.exceptions.UnauthorizedException;
import com.vellatro.sync.entities.VCardEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

public class SyncImpl implements ISyncImpl {

	private String TAG = SyncImpl.class.getName();
	
	/**
	 * Remote entries by sync id, filled by getRemoteInfo; pairEntities reads their etags and
	 * syncRemote reads their URLs.
	 */
	private Map<String, RemoteEntity> mRemoteEntities;
	/**
	 * Local entries by sync id, filled by getLocalInfo; the sync steps pass these same objects to
	 * the handlers, so etags set during pairing travel with them.
	 */
	private Map<String, LocalEntity> mLocalEntities;
	/**
	 * Local keys not yet classified; pairEntities empties this set as it handles each key, and
	 * mRemoteResources works the same way for remote keys.
	 */
	private Set<String> mLocalResources;
	/**
	 * Result sets: the Local* ones name changes to make in the local store, the Remote* ones name
	 * changes to make on the server.
	 */
	private Set<String> mLocalNewResources;
	private Set<String> mLocalUpdateResources;
	private Set<String> mLocalRemovedResources;

	private Set<String> mRemoteResources;
	private Set<String> mRemoteNewResources;
	private Set<String> mRemoteUpdateResources;
	private Set<String> mRemoteRemovedResources;
	
	/**
	 * Maps a local row id to the server etag copied onto a conflicting entry whose local copy
	 * wins; syncLocal hands it to updateLocalConflictInfo.
	 */
	@SuppressLint("UseSparseArrays")
	private Map<Integer,String> mConflictInfo;

	private IRemoteHandler mRemoteHandler;
	private ILocalHandler mLocalHandler;
  /**
   * Set to 1 when the policy string equals "server", so the server wins conflicts; otherwise 0,
   * including for null, since TextUtils.equals accepts null.
   */
  public final int mPolicy;
  
	public SyncImpl(IRemoteHandler remotehandler, ILocalHandler localhandler, String policy) {
		mRemoteEntities = new HashMap<String, RemoteEntity>();
		mLocalEntities = new HashMap<String, LocalEntity>();
		mLocalResources = new HashSet<String>();
		mLocalNewResources = new HashSet<String>();
		mLocalUpdateResources = new HashSet<String>();
		mLocalRemovedResources = new HashSet<String>();
		mRemoteResources = new HashSet<String>();
		mRemoteNewResources = new HashSet<String>();
		mRemoteUpdateResources = new HashSet<String>();
		mRemoteRemovedResources = new HashSet<String>();
		mConflictInfo = new HashMap<Integer, String>();
		

		this.mRemoteHandler = remotehandler;
		this.mLocalHandler = localhandler;
		mPolicy = TextUtils.equals(policy, "server") ? 1 : 0;
	}

	/**
	 * Expects getRemoteInfo and getLocalInfo to have run. It works in four passes: local entries
	 * without an etag, keys present on both sides, keys only local, and keys only remote. Each
	 * pass drops the keys it handled, so the next pass sees only the rest.
	 */
	public void pairEntities() throws Exception {
		Set<String> deleteResources = new HashSet<String>();
		Iterator<String> itor = mLocalResources.iterator();

		while (itor.hasNext()) {
			String syncId = itor.next();
			if (TextUtils.isEmpty(mLocalEntities.get(syncId).mEtag)) {
				if (mLocalEntities.get(syncId).mDeleted) {
					this.mLocalRemovedResources.add(syncId);
				} else {
					this.mRemoteNewResources.add(syncId);
				}
				deleteResources.add(syncId);
			}
		}
		mLocalResources.removeAll(deleteResources);

		deleteResources.clear();

		// Keys on both sides are classified by generateFlag; for example, a clean entry whose
		// etags differ gives 0, so the server copy replaces the local one.
		itor = this.mRemoteResources.iterator();
		while (itor.hasNext()) {
			String syncId = itor.next();
			if (mLocalEntities.containsKey(syncId)) {
				LocalEntity localRes = mLocalEntities.get(syncId);
				int status = generateFlag(localRes, syncId);
				switch (status) {
				case 0:
					mLocalUpdateResources.add(syncId);
					break;
				// Edited locally and changed on the server. Under the server policy the server
				// copy is fetched. Otherwise the local copy keeps its content but takes the server
				// etag, the pair is recorded as conflict info, and the local copy is pushed.
				case 2:
					if (this.mPolicy == 1) {
						this.mLocalUpdateResources.add(syncId);
					} else {
						String etag = this.mRemoteEntities.get(syncId).mEtag;
						this.mLocalEntities.get(syncId).setEtag(etag);
						this.mConflictInfo.put(mLocalEntities.get(syncId).mId, mLocalEntities.get(syncId).mEtag);
						this.mRemoteUpdateResources.add(syncId);
					}
					break;
				// Edited locally while the server is unchanged: push the local copy.
				case 3:
					mRemoteUpdateResources.add(syncId);
					break;
				// Deleted locally while the server copy changed. The server policy restores the
				// entry from the server; otherwise the server etag is recorded as conflict info
				// and the entry is removed on both sides.
				case 4:
					if (this.mPolicy == 1) {
						this.mLocalUpdateResources.add(syncId);
					} else {
						String etag = this.mRemoteEntities.get(syncId).mEtag;
						this.mLocalEntities.get(syncId).setEtag(etag);
						this.mConflictInfo.put(mLocalEntities.get(syncId).mId, mLocalEntities.get(syncId).mEtag);
						this.mLocalRemovedResources.add(syncId);
						this.mRemoteRemovedResources.add(syncId);
					}
					break;
				// Deleted locally and unchanged on the server: remove on both sides.
				case 5:
				case 7:
					mLocalRemovedResources.add(syncId);
					mRemoteRemovedResources.add(syncId);
					break;
				// Deleted and also edited locally, with the server copy changed: handled the same
				// way as case 4.
				case 6:
					if (this.mPolicy == 1) {
						this.mLocalUpdateResources.add(syncId);
					} else {
						String etag = this.mRemoteEntities.get(syncId).mEtag;
						this.mLocalEntities.get(syncId).setEtag(etag);
						this.mConflictInfo.put(mLocalEntities.get(syncId).mId, mLocalEntities.get(syncId).mEtag);
						this.mLocalRemovedResources.add(syncId);
						this.mRemoteRemovedResources.add(syncId);
					}
					
				default:
					break;
				}
				// Every paired key is dropped from both working sets whatever its status,
				// including 1 (clean and in sync), which needs no action.
				deleteResources.add(syncId);
			}
		}
		mRemoteResources.removeAll(deleteResources);
		mLocalResources.removeAll(deleteResources);

		deleteResources.clear();

		// These keys had an etag but are gone from the server. A clean or locally deleted copy
		// follows the server deletion; an edited one is re-created remotely only when the local
		// copy wins.
		itor = mLocalResources.iterator();
		while (itor.hasNext()) {
			String syncId = itor.next();
			if (!mLocalEntities.get(syncId).mDirty || mLocalEntities.get(syncId).mDeleted) {
				mLocalRemovedResources.add(syncId);
			} else {
				if (this.mPolicy == 1) {
					mLocalRemovedResources.add(syncId);
				} else {
					mRemoteNewResources.add(syncId);
				}
			}
			deleteResources.add(syncId);
		}
		mLocalResources.removeAll(deleteResources);

		deleteResources.clear();

		// Keys left here exist only on the server and are created locally.
		itor = mRemoteResources.iterator();
		while (itor.hasNext()) {
			String syncId = itor.next();
			mLocalNewResources.add(syncId);
			deleteResources.add(syncId);
		}
		mRemoteResources.removeAll(deleteResources);

		deleteResources.clear();

		mRemoteResources.clear();
		mLocalResources.clear();

	}

	/**
	 * Fills mLocalEntities through the local handler and queues all of its keys for pairing,
	 * including entries flagged deleted.
	 */
	public void getLocalInfo() {
		this.mLocalHandler.getInfo(mLocalEntities);
		mLocalResources.addAll(mLocalEntities.keySet());
	}

	/**
	 * Applies the Local* sets after pairEntities: conflict etags first, then creations and updates
	 * from downloaded vCard data, then removals.
	 */
	public void syncLocal() {
		if (!mConflictInfo.isEmpty()) {
			this.mLocalHandler.updateLocalConflictInfo(mConflictInfo);
		}
		// Reused for the new and update downloads; it is cleared in between so that update
		// handling does not see the newly created entries.
		Map<String, VCardEntity> tempRemoteEntities = new HashMap<String, VCardEntity>(); 
		if (mLocalNewResources != null && mLocalNewResources.size() > 0) {
			this.mRemoteHandler.loadResourcesData(mLocalNewResources, tempRemoteEntities);
			// If no data came back, the creations are skipped and only an error is logged.
			if (!tempRemoteEntities.isEmpty()) {
				this.mLocalHandler.newLocalEntities(tempRemoteEntities);
			} else {
				Log.e(TAG, "can not get vcard data from server");
			}
		}
		tempRemoteEntities.clear();
		if (mLocalUpdateResources != null && mLocalUpdateResources.size() > 0) {
			this.mRemoteHandler.loadResourcesData(mLocalUpdateResources,
					tempRemoteEntities);
			// Update calls get each downloaded vCard together with the matching local entry.
			Map<String, LocalEntity> tempLocalEntities = new HashMap<String, LocalEntity>();
			for (String resource : mLocalUpdateResources) {
				tempLocalEntities.put(resource, mLocalEntities.get(resource));
			}
			if (!tempRemoteEntities.isEmpty()) {
				this.mLocalHandler.updateLocalEntities(tempRemoteEntities, tempLocalEntities);
			} else {
				Log.e(TAG, "can not get update vcard from server");
			}
		}

		// Every key in this set came from the local store, so each lookup finds an entry.
		if (mLocalRemovedResources != null && mLocalRemovedResources.size() > 0) {
			Map<String, LocalEntity> tempLocalEntities = new HashMap<String, LocalEntity>();
			for (String resource : mLocalRemovedResources) {
				tempLocalEntities.put(resource, mLocalEntities.get(resource));
			}
			this.mLocalHandler.removeLocalEntities(tempLocalEntities);
		}
	}

	/**
	 * Pushes the Remote* sets to the server. New and updated entries each go through three calls
	 * on one shared map, so what generateSyncEntities sets on the entries is what createResources
	 * or updateResources sends and what complementEntities then sees.
	 */
	public void syncRemote() throws ClientProtocolException,
			DavReadOnlyException, IOException, UnauthorizedException {
		if (mRemoteNewResources != null && mRemoteNewResources.size() > 0) {
			Map<String, LocalEntity> newResources = new HashMap<String, LocalEntity>();
			for (String resource : mRemoteNewResources) {
				newResources.put(resource, mLocalEntities.get(resource));
			}
			this.mLocalHandler.generateSyncEntities(newResources);
			this.mRemoteHandler.createResources(newResources);
			this.mLocalHandler.complementEntities(newResources);
		}
		if (mRemoteUpdateResources != null && mRemoteUpdateResources.size() > 0) {
			Map<String, LocalEntity> updateResources = new HashMap<String, LocalEntity>();
			for (String resource : mRemoteUpdateResources) {
				updateResources.put(resource, mLocalEntities.get(resource));
			}
			this.mLocalHandler.generateSyncEntities(updateResources);
			this.mRemoteHandler.updateResources(updateResources);
			this.mLocalHandler.complementEntities(updateResources);
		}
		// Deletion is done by URL; every key here was found on the server during pairing, so
		// mRemoteEntities has an entry for it.
		if (mRemoteRemovedResources != null && mRemoteRemovedResources.size() > 0) {
			Set<String> removeResources = new HashSet<String>();
			for(String resource : mRemoteRemovedResources){
				removeResources.add(mRemoteEntities.get(resource).mUrl);
			}
			this.mRemoteHandler.deleteResource(removeResources);
		}

	}

	/**
	 * Fills mRemoteEntities through the remote handler and queues its keys for pairing.
	 */
	public void getRemoteInfo() {
		this.mRemoteHandler.loadResourcesInfo(mRemoteEntities);
		if (mRemoteEntities.size() > 0) {
			mRemoteResources.addAll(mRemoteEntities.keySet());
		}

	}

	// bit 2: deleted locally, bit 1: dirty locally, bit 0: local and remote etags match
	private int generateFlag(LocalEntity localEntity, String key) {
		// The flags combine; for example, deleted with equal etags but not dirty gives 4|1 = 5.
		// The remote etag must be non-null because equals is called on it, while a null local etag
		// simply counts as different.
		int result = localEntity.mDeleted ? 1 << 2 : 0;
		String remoteEtag = this.mRemoteEntities.get(key).mEtag;
		String localEtag = localEntity.mEtag;
		result = result | ((remoteEtag.equals(localEtag)) ? 1 : 0);
		result = result
				| (localEntity.mDirty ? 2 : 0);
		return result;
	}

	/**
	 * Server-side entry as listed by loadResourcesInfo: its etag is compared with the local one,
	 * and its URL is used to delete it.
	 */
	public static class RemoteEntity {
		String mUid;
		String mEtag;
		String mUrl;

		public RemoteEntity(String url, String uid, String etag) {
			this.mUid = uid;
			this.mEtag = etag;
			this.mUrl = url;
		}
	}

	/**
	 * Local contact entry; mId is the local row id used as the conflict-info key, and the dirty
	 * and deleted flags together with the etag decide the pairing outcome.
	 */
	public static class LocalEntity {
		int mId;
		String mUid;
		String mEtag;
		String mVcardData;
		String mSourceId;
		boolean mDirty;
		boolean mDeleted;

		public LocalEntity(int id, String uid, String etag, boolean dirty,
				boolean deleted) {
			this.mId = id;
			this.mUid = uid;
			this.mEtag = etag;
			this.mDirty = dirty;
			this.mDeleted = deleted;
		}

		public int getId() {
			return mId;
		}

		public void setContent(String content) {
			this.mVcardData = content;
		}

		public String getContent() {
			return mVcardData;
		}

		public void setEtag(String etag) {
			this.mEtag = etag;
		}

		public String getEtag() {
			return mEtag;
		}
		
		public void setSourceId(String sourceId){
			this.mSourceId = sourceId;
		}
		
		public String getSourceId(){
			return mSourceId;
		}

		public String getUid() {
			return mUid;
		}

		public void setUid(String uid) {
			this.mUid = uid;
		}
	}

	/**
	 * Runs the phases in order: both listings must be loaded before pairing, and pairing must
	 * finish before either side is changed. An exception from any phase stops the later ones and
	 * propagates to the caller.
	 */
	@Override
	public void onPerformSync() throws Exception {
		getRemoteInfo();
		getLocalInfo();

		Log.i(TAG, "pairing entities");
		pairEntities();
		Log.i(
				TAG,
				"Local Resources status:" + "  new/update/removed/ "
						+ mLocalNewResources.size() + "/"
						+ mLocalUpdateResources.size() + "/"
						+ mLocalRemovedResources.size());

		Log.i(
				TAG,
				"Remote Resources status:" + " new/update/removed/ "
						+ mRemoteNewResources.size() + "/"
						+ mRemoteUpdateResources.size() + "/"
						+ mRemoteRemovedResources.size() + "/");
		syncLocal();
		syncRemote();		
		Log.i(TAG, "sync completed");
	}
}
