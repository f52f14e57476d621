/*
 * Turns downloaded vCard entities into one list of ContentProviderOperation inserts for the
 * contacts provider. Each entity gets a fresh vCard 3.0 parser and entry constructor, whose
 * handler appends the insert operations of every parsed entry to the shared list. The handler
 * reads the outer field mCurrentEntity for the uri, etag and uid, so that field must point at the
 * entity being parsed before parsing starts. A card that fails to parse is logged and skipped.
 */
package com.vellatro.vcard;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.vellatro.sync.entities.VCardEntity;
import com.vellatro.vcard.exception.VCardException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SyncInsertOpConstructor {
    private static final String TAG = SyncInsertOpConstructor.class.getName();
    ContentResolver mContentResolver;
    Account mAccount;
    Context mContext;
    VCardEntity mCurrentEntity = null;
    /**
     * Passed unchanged as the vCard type to every entry constructor built here.
     */
    int mType = -1073741823;
    public SyncInsertOpConstructor(Account account,Context context){
        mAccount = account;
        mContext = context;
        mContentResolver = mContext.getContentResolver();
    }

    
    public ArrayList<ContentProviderOperation> constructInsertOpList(List<VCardEntity> entities){
        ArrayList<ContentProviderOperation> operationList = null;
        // An empty list returns null rather than an empty list, so callers must check for null
        // before using the result.
        if(entities.size() == 0){
            return operationList;
        }else{
            operationList = new ArrayList<ContentProviderOperation>();
            for (VCardEntity entity:entities){
                // Set before parse because the handler reads it during onEntryCreated to tag the
                // operations with this entity's uri, etag and uid.
                mCurrentEntity = entity;
                VCardParser parser = new VCardParser_V30();
                VCardEntryConstructor builder = new VCardEntryConstructor(mType, mAccount);
                SyncVCardEntryHandler handler = new SyncVCardEntryHandler(mContentResolver,operationList);       
                builder.addEntryHandler(handler);
                try {
                    parser.parse(entity.getContent(),builder);
                } catch (VCardException e) {
                    Log.e(TAG, "skipping card " + entity.getUri() + ": " + e.getMessage());
                } catch (IOException e) {
                    Log.e(TAG, "skipping card " + entity.getUri() + ": " + e.getMessage());
                }
            }
        }
        return operationList;
    }
    
    private class SyncVCardEntryHandler implements VCardEntryHandler{
        private final ContentResolver mContentResolver;

        private ArrayList<ContentProviderOperation> mOperationList;
        private int mCounter;
        public SyncVCardEntryHandler(final ContentResolver resolver,ArrayList<ContentProviderOperation> operationList) {
            mContentResolver = resolver;
            mOperationList = operationList;
        }
        
        @Override
        public void onStart() {
            
        }

        @Override
        public void onEnd() {
        }

        @Override
        public void onEntryCreated(VCardEntry vcardEntry) {
            
            mOperationList = vcardEntry.constructInsertOperations(mContentResolver, mOperationList,
                    mCurrentEntity.getUri(),mCurrentEntity.getEtag(),mCurrentEntity.getUid());
            mCounter++;
        }

    }
}
