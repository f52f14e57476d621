/*
 * Holds a list of ContentProviderOperations and applies it as one batch through a ContentResolver
 * against a fixed authority. addAll replaces the pending list instead of appending to it. execute
 * applies the list and then empties it, whether the batch succeeded or failed, so each list is
 * applied at most once.
 */
package com.vellatro.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public class BatchOperations {
    private static final String TAG = BatchOperations.class.getName();

    private final ContentResolver mResolver;
    private final String mAuthority;
    /**
     * The pending operations are package-private, so other classes in this package can change them
     * directly, bypassing addAll.
     */
    ArrayList<ContentProviderOperation> mOperations;
    private ContentProviderResult[] mResult;

    public BatchOperations(ContentResolver resolver, String authority) {
        this.mResolver = resolver;
        this.mOperations = new ArrayList<>();
        this.mAuthority = authority;
    }

    public void addAll(ArrayList<ContentProviderOperation> ops) {
        // Clearing first means a second addAll before execute drops the operations from the first
        // call.
        mOperations.clear();
        mOperations.addAll(ops);
    }

    /**
     * True means a non-empty batch was applied; false means an empty batch or a failed one, whose
     * failure is logged. mResult keeps the previous batch's value unless applyBatch returns.
     */
    public boolean execute() {
        boolean ret;
        if (mOperations.size() != 0) {
            Log.i(TAG, "executing " + mOperations.size() + " database operations");
            ret = false;
            try {
                mResult = mResolver.applyBatch(mAuthority, mOperations);
                Log.v(TAG, "execution finished");
                ret = true;
            } catch (OperationApplicationException e) {
                e.printStackTrace();
                Log.e(TAG, "storing contact data failed");
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.e(TAG, "storing contact data failed");
            } finally {
                // Clearing in finally keeps a failed batch from being run again on the next
                // execute.
                mOperations.clear();
            }
        } else {
            ret = false;
        }
        return ret;
    }
}
