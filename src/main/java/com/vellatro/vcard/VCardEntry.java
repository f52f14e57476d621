package com.vellatro.vcard;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;

import java.util.ArrayList;

/**
 * SHELL: to be filled (issue 5).
 */
public class VCardEntry {
    public ArrayList<ContentProviderOperation> constructInsertOperations(ContentResolver resolver,
            ArrayList<ContentProviderOperation> operationList, String sourceId, String etag, String uid) {
        throw new UnsupportedOperationException();
    }
}
