/*
 * HEAD request that, on status 200 or 204, records the ETag and Content-Type headers of the
 * response. The body is consumed on both success and failure, so the connection is released either
 * way.
 */
package com.vellatro.dav.methods;

import android.util.Log;

import com.vellatro.utils.StringUtils;
import com.vellatro.xmlserializer.InvalidStateException;
import com.vellatro.xmlserializer.InvalidValueException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class DavHead extends DavRequestBase {
    private static final String TAG = DavHead.class.getName();

    /**
     * Null until a successful response; afterwards either the unquoted header value or a fixed
     * placeholder.
     */
    private String mEtag;

    /**
     * Only the first Content-Type header is kept, and only on success.
     */
    private String mContentType;

    public DavHead(final URI uri) {
        super(uri);
    }

    public String getEtag() {
        return mEtag;
    }

    @Override
    public boolean handleResponse(final HttpResponse res) throws ClientProtocolException,
            IOException {
        // Kept in the inherited status field so callers can read it after a failure.
        mStatus = res.getStatusLine().getStatusCode();

        boolean result = false;
        if ((mStatus == HttpStatus.SC_OK) || (mStatus == HttpStatus.SC_NO_CONTENT)) {
            result = true;

            Header contentType = res.getFirstHeader("Content-Type"); //$NON-NLS-1$
            if (contentType != null) {
                mContentType = contentType.getValue();
            }

            final Header etagh = res.getFirstHeader("Etag"); //$NON-NLS-1$
            if (etagh != null) {
                // Only the first Etag header is used, passed through StringUtils.unquote.
                mEtag = StringUtils.unquote(etagh.getValue());
            } else {
                // A non-null placeholder when the server sends no ETag, so success never leaves
                // mEtag null.
                mEtag = "--no etag returned on HEAD---"; //$NON-NLS-1$
            }
            Log.v(TAG, "Etag : " + mEtag);

            mEntity = res.getEntity();
            if (mEntity != null) {
                mEntity.consumeContent();
            }

        } else {
            // On failure mEtag and mContentType keep whatever an earlier call set.
            mEntity = res.getEntity();
            if (mEntity != null) {
                mEntity.consumeContent();
            }
        }

        return result;
    }

    @Override
    protected HttpEntity makeEntity() throws UnsupportedEncodingException, IOException,
            InvalidValueException, InvalidStateException {
        // Null means no request body.
        return null;
    }

    public String getMethod() {
        return "HEAD"; //$NON-NLS-1$
    }
}
