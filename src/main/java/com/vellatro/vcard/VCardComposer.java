package com.vellatro.vcard;

import android.content.Context;
import android.net.Uri;

/**
 * SHELL: to be filled (issue 5).
 */
public class VCardComposer {
    public VCardComposer(Context context, int vcardType, boolean careHandlerErrors) {
    }

    public boolean init(Uri contentUri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder, Uri contentUriForRawContactsEntity) {
        throw new UnsupportedOperationException();
    }

    public String getErrorReason() {
        throw new UnsupportedOperationException();
    }

    public boolean isAfterLast() {
        throw new UnsupportedOperationException();
    }

    public String createOneEntry() {
        throw new UnsupportedOperationException();
    }
}
