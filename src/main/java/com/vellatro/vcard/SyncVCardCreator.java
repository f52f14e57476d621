/*
 * Fills local contact entities with vCard text read from the contacts provider. getLocalVcardData
 * sets the raw-contacts entity URI, then composes one vCard per entity id through composeVcard,
 * storing it as content or dropping the entity when nothing comes back. composeVcard depends on
 * that URI, so it is only usable after getLocalVcardData has set it.
 */
package com.vellatro.vcard;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.vellatro.sync.SyncImpl;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SyncVCardCreator {
    private static final String TAG = SyncVCardCreator.class.getName();
    
    private Context mContext;

    private Uri mRawContactsEntityUri;

    public SyncVCardCreator(Context context) {
        mContext = context;
    }

    public void getLocalVcardData(Map<String, SyncImpl.LocalEntity> localEntities) {
        // Iterating a copy of the keys lets the loop remove entries from the map without a
        // ConcurrentModificationException.
        Set<String> uidSet = new HashSet<String>();
        for (String uid : localEntities.keySet()) {
            uidSet.add(uid);
        }
        mRawContactsEntityUri = ContactsContract.RawContactsEntity.CONTENT_URI.buildUpon()
                .appendQueryParameter(
                        "for_export_only", "1").build();

        // An exception stops the remaining uids; entries already filled keep their content, and
        // the others leave the map, so they are neither sent nor marked as in step.
        try {
            for(String uid:uidSet){
                String contactIdString =  Integer.toString(localEntities.get(uid).getId());
                String vcardContent = composeVcard(contactIdString);
                if (!TextUtils.isEmpty(vcardContent)) {
                    SyncImpl.LocalEntity entity = localEntities.get(uid);
                    entity.setContent(vcardContent);
                } else {
                    localEntities.remove(uid);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            localEntities.values().removeIf(entity -> entity.getContent() == null);
        }
    }

    public String composeVcard(String contactIDString) {
        String vcardString = null;
        VCardComposer vcardComposer = new VCardComposer(mContext,
                -1073741823, true);
        // For id 42 the selection is _id in ("42"), matching rows whose _id is 42.
        String selection = "_id in " + getSelection(contactIDString);
        if (!vcardComposer.init(mRawContactsEntityUri, new String[] {
                "_id"
        }, selection, null, null,
                null)) {
            // A failed init is only logged; the isAfterLast check below decides whether anything
            // is composed.
            String errorReason = vcardComposer.getErrorReason();
            Log.i(TAG, "vcard composer error: " + errorReason);
        }
        // Only the first matching entry is composed; with no rows the result stays null, which the
        // caller treats as empty and removes.
        if (!vcardComposer.isAfterLast()) {
            vcardString = vcardComposer.createOneEntry();
        }
        return vcardString;

    }

    private String getSelection(String contactId) {
        return TextUtils.isEmpty(contactId) ? null : "(\"" + contactId + "\")";
    }

}
