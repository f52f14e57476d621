/*
 * Reads and writes the raw contacts of one account through the contacts provider, acting as a sync
 * adapter. Every query and update goes through mRawEntityUri, which is scoped to the account and
 * flags the caller as a sync adapter; deleteContacts instead uses a URI that carries only that
 * flag. SYNC2 holds the contact's uid, SYNC1 its etag and SOURCE_ID its source id. assignUids
 * gives dirty rows a uid, and getContactsInfo then reads every row into a map keyed by that uid.
 * The batch writers hand their operations to the shared BatchOperations and call execute right
 * away.
 */
package com.vellatro.carddav.local;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import com.vellatro.contacts.BatchOperations;
import com.vellatro.sync.SyncImpl.LocalEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

public class ContactsEditor {

	private static final String TAG = ContactsEditor.class.getName();

	private final Context mContext;
	private final Account mAccount;
	private final String mAccountName;
	private final String mAccountType;
	private final ContentResolver mContentResolver;
	private final BatchOperations mBatchOperations;
	/**
	 * Raw contacts URI with the account name, the account type and CALLER_IS_SYNCADAPTER=true
	 * appended, so the provider treats changes made through it as coming from the sync adapter and
	 * limits reads to this account.
	 */
	private final Uri mRawEntityUri;

	public ContactsEditor(Context context, Account account, String accountType) {
		mAccount = account;
		mAccountName = mAccount.name;
		mAccountType = accountType;
		mContext = context;
		mContentResolver = context.getContentResolver();
		mBatchOperations = new BatchOperations(mContentResolver,
				ContactsContract.AUTHORITY);
		mRawEntityUri = RawContacts.CONTENT_URI
				.buildUpon()
				.appendQueryParameter(
						RawContacts.ACCOUNT_NAME,
						mAccountName)
				.appendQueryParameter(
						RawContacts.ACCOUNT_TYPE,
						mAccountType)
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}

	/**
	 * Assigns a random uuid to every selected raw contact that has none yet.
	 */
	public void assignUids() {

		// Start time, used only for the elapsed-milliseconds log at the end.
		long assignedTime = System.currentTimeMillis();

		String[] projection = { RawContacts._ID, RawContacts.SOURCE_ID,
				RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.DIRTY,
				RawContacts.DELETED };
		// Only rows that are dirty and not deleted (contacts changed locally since the last sync)
		// are candidates for a new uid.
		Cursor rawCursor = mContentResolver.query(mRawEntityUri, projection,
				RawContacts.DELETED + "=0 AND " + RawContacts.DIRTY + "=1",
				null, null);
		if (rawCursor != null) {
			try {
				// A single ContentValues is reused for every row; each put overwrites SYNC2, so it
				// only ever holds the current row's uid.
				ContentValues values = new ContentValues();
				while (rawCursor.moveToNext()) {
					long rawContactsId = rawCursor.getLong(rawCursor
							.getColumnIndex(RawContacts._ID));
					String uid = rawCursor.getString(rawCursor
							.getColumnIndex(RawContacts.SYNC2));

					// Rows that already have a uid keep it, so calling this again changes nothing
					// for them.
					if (TextUtils.isEmpty(uid)) {
						uid = UUID.randomUUID().toString();
						// save uuid to localContact
						values.put(RawContacts.SYNC2, uid);
						// Each row is updated on its own rather than batched, addressed by
						// appending its id to the account-scoped URI.
						mContentResolver.update(ContentUris.withAppendedId(
								mRawEntityUri, rawContactsId), values, null,
								null);
						Log.i(TAG, "setting uid " + uid + " for contacts "
								+ rawContactsId);
					}
				}
			} catch (Exception e) {
				// Any exception ends the loop, but rows updated before it keep their new uid.
				e.printStackTrace();
			} finally {
				rawCursor.close();
			}
		}

		Log.i(TAG, "time to update uids "
				+ (System.currentTimeMillis() - assignedTime) + " ms");

	}

	/**
	 * @description get the local contact information
	 * @param contactInfo
	 */
	public void getContactsInfo(Map<String, LocalEntity> contactInfo) {

		String[] projection = { RawContacts._ID, RawContacts.SOURCE_ID,
				RawContacts.SYNC1, RawContacts.SYNC2, RawContacts.DIRTY,
				RawContacts.DELETED };
		// No selection, so deleted and dirty rows are returned too, with their flags carried into
		// each LocalEntity.
		Cursor rawCursor = mContentResolver.query(mRawEntityUri, projection,
				null, null, null);
		if (rawCursor != null) {
			try {
				while (rawCursor.moveToNext()) {
					int _id = rawCursor.getInt(rawCursor
							.getColumnIndex(RawContacts._ID));
					String uid = rawCursor.getString(rawCursor
							.getColumnIndex(RawContacts.SYNC2));
					String etag = rawCursor.getString(rawCursor
							.getColumnIndex(RawContacts.SYNC1));
					boolean dirty = rawCursor.getInt(rawCursor
							.getColumnIndex(RawContacts.DIRTY)) != 0;
					boolean deleted = rawCursor.getInt(rawCursor
							.getColumnIndex(RawContacts.DELETED)) != 0;
					LocalEntity localInfo = new LocalEntity(_id, uid, etag,
							dirty, deleted);
					// Keyed by the SYNC2 uid: a later row with the same uid replaces an earlier
					// one, and rows with no uid all share one key.
					contactInfo.put(uid, localInfo);
				}
			} catch (Exception e) {
				// On failure the method returns quietly and the map keeps the entries added so
				// far; finally still closes the cursor.
				return;
			} finally {
				rawCursor.close();
			}
		}
	}

	/**
	 * @description insert the contacts
	 * @param oplist
	 */
	public void insertContacts(ArrayList<ContentProviderOperation> oplist) {
		// Operations go onto the shared batch and are executed straight away.
		mBatchOperations.addAll(oplist);
		mBatchOperations.execute();
	}

	/**
	 * @description delete contacts
	 * @param deleteInfo
	 */
	public void deleteContacts(Map<String, LocalEntity> deleteInfo) {

		// Only the raw contact ids from the values are used; the map keys play no part.
		ArrayList<Integer> dList = new ArrayList<Integer>();
		for (String path : deleteInfo.keySet()) {
			LocalEntity entity = deleteInfo.get(path);
			dList.add(entity.getId());
		}
		// Same sync-adapter flag but no account parameters; with the flag set, the provider
		// removes rows outright instead of only setting DELETED.
		Uri batchUri = RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

		StringBuilder deleteSB = new StringBuilder();
		ArrayList<String> idList = new ArrayList<String>();
		String[] deletePlaceHolder = new String[dList.size()];
		for (int contactId : dList) {
			idList.add(String.valueOf(contactId));
		}
		// One placeholder per id, e.g. ids 4 and 9 give "_id IN(?,?)" with arguments {"4","9"}.
		Arrays.fill(deletePlaceHolder, "?");
		deleteSB.append(RawContacts._ID).append(" IN(")
				.append(TextUtils.join(",", deletePlaceHolder)).append(")");
		mContentResolver.delete(batchUri, deleteSB.toString(),
				idList.toArray(new String[0]));
	}

	/**
	 * @description fill the sourceid,etag,uid of the local contacts
	 * @param storeInfo
	 */
	public void insertSyncInfo(Map<String, LocalEntity> storeInfo) {

		ArrayList<ContentProviderOperation> operationlist = new ArrayList<ContentProviderOperation>();
		// Each entry becomes one update of the row at mRawEntityUri plus its raw contact id.
		for (String path : storeInfo.keySet()) {
			String localRawId = Integer
					.toString(storeInfo.get(path).getId());
			String etag = storeInfo.get(path).getEtag();
			String sourceId = storeInfo.get(path).getSourceId();
			String uid = storeInfo.get(path).getUid();
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(mRawEntityUri.buildUpon()
							.appendPath(localRawId).build());
			builder.withValue(RawContacts.SOURCE_ID, sourceId);
			builder.withValue(RawContacts.SYNC1, etag);
			// Clearing DIRTY keeps the row out of assignUids' dirty selection until it changes
			// again locally.
			builder.withValue(RawContacts.DIRTY, 0);
			builder.withValue(RawContacts.SYNC2, uid);
			operationlist.add(builder.build());
		}

		mBatchOperations.addAll(operationlist);
		mBatchOperations.execute();
	}

	/**
	 * @description update the conflict contact etag
	 * @param conflictInfo
	 */
	public void updateConflictEtag(Map<Integer, String> conflictInfo) {

		ArrayList<ContentProviderOperation> operationlist = new ArrayList<ContentProviderOperation>();
		// Keys are raw contact ids; only SYNC1 is replaced, and DIRTY is not set here.
		for (Integer _id : conflictInfo.keySet()) {
			String etag = conflictInfo.get(_id);
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newUpdate(mRawEntityUri.buildUpon().appendPath(Integer.toString(_id)).build());
			builder.withValue(RawContacts.SYNC1, etag);
			operationlist.add(builder.build());
		}
		mBatchOperations.addAll(operationlist);
		mBatchOperations.execute();
	}
}
