/*
 * Implements ILocalHandler by handing database work to one ContactsEditor and vCard generation to
 * one SyncVCardCreator, both built in the constructor for the given account. New vCards become
 * insert operations through SyncInsertOpConstructor and are written in batches of 20. An update is
 * carried out as a delete of the old rows followed by an insert from the new vCards.
 */
package com.vellatro.carddav.local;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.Context;

import com.vellatro.sync.SyncImpl.LocalEntity;
import com.vellatro.sync.entities.VCardEntity;
import com.vellatro.vcard.SyncInsertOpConstructor;
import com.vellatro.vcard.SyncVCardCreator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LocalHandler implements ILocalHandler {

	private String TAG = LocalHandler.class.getName();
	private Context mContext;
	private Account mAccount;
	private String mAccountType;
	private ContactsEditor mContactsEditor;
	private SyncVCardCreator mVCardCreator;

	public LocalHandler(Context context, Account account, String accountType) {
		mContext = context;
		mAccount = account;
		mAccountType = accountType;
		mContactsEditor = new ContactsEditor(mContext, mAccount, mAccountType);
		mVCardCreator = new SyncVCardCreator(mContext);
	}

	/**
	 * Not part of ILocalHandler, so only callers that hold a LocalHandler can reach it.
	 */
	public void assignUids() {
		mContactsEditor.assignUids();
	}

	@Override
	public void getInfo(Map<String, LocalEntity> info) {
		mContactsEditor.getContactsInfo(info);
	}

	@Override
	public void newLocalEntities(Map<String, VCardEntity> newVCard) {

		// Insert the new vCards as contacts in batches of 20
		List<VCardEntity> list = new ArrayList<VCardEntity>();
		// Each full batch of 20 is written as it fills; e.g. 45 vCards give two batches inside the
		// loop and 5 left for the block below. A fresh SyncInsertOpConstructor is built for each
		// batch.
		for (String path : newVCard.keySet()) {
			list.add(newVCard.get(path));
			if (list.size() == 20) {
				SyncInsertOpConstructor syncOpConstructor = new SyncInsertOpConstructor(
						mAccount, mContext);
				ArrayList<ContentProviderOperation> opList = syncOpConstructor
						.constructInsertOpList(list);
				mContactsEditor.insertContacts(opList);
				list.clear();
			}
		}
		// Writes the remainder that did not fill a last batch of 20.
		if (list.size() > 0) {
			SyncInsertOpConstructor syncOpConstructor = new SyncInsertOpConstructor(
					mAccount, mContext);
			ArrayList<ContentProviderOperation> opList = syncOpConstructor
					.constructInsertOpList(list);
			mContactsEditor.insertContacts(opList);
			list.clear();
		}
	}

	@Override
	public void removeLocalEntities(Map<String, LocalEntity> removeLocal) {
		mContactsEditor.deleteContacts(removeLocal);

	}

	@Override
	public void updateLocalEntities(Map<String, VCardEntity> updateVCard,
			Map<String, LocalEntity> updateLocal) {
		// Old rows are removed before the replacements are inserted, so the new rows get new raw
		// contact ids from the provider and the ids in updateLocal no longer exist.
		mContactsEditor.deleteContacts(updateLocal);
		newLocalEntities(updateVCard);
	}

	@Override
	public void generateSyncEntities(Map<String, LocalEntity> syncLocal) {
		mVCardCreator.getLocalVcardData(syncLocal);
	}

	@Override
	public void complementEntities(Map<String, LocalEntity> storeInfo) {
		mContactsEditor.insertSyncInfo(storeInfo);
	}
	
	@Override
	public void updateLocalConflictInfo(Map<Integer, String> conflictInfo) {
		mContactsEditor.updateConflictEtag(conflictInfo);
	}

}
