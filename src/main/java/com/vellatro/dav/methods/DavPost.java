/*
 * POST request whose body is the entity in the inherited mEntity field, returned as-is by
 * makeEntity. It returns true from expectContinue for every POST. handleResponse replaces mEntity
 * with the response entity and reads that body to its end, logging it; on status 200, 201 or 204
 * it records the ETag and the Location header. ifNonMatch and setContentType only set request
 * headers, so they must be called before the request is sent.
 */
package com.vellatro.dav.methods;

import android.util.Log;

import com.vellatro.utils.StringUtils;
import com.vellatro.xmlserializer.InvalidValueException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class DavPost extends DavRequestBase {
    private static final String TAG = DavPost.class.getSimpleName();

    /**
     * Null unless a successful response carried a Location header.
     */
    private String mLocation = null;

    /**
     * Null until a successful response; then the unquoted header value or a placeholder.
     */
    private String mETag;

    public DavPost(final URI uri) {
        super(uri);
    }

    @Override
    public boolean expectContinue() {
        return true;
    }

    public String getEtag() {
        return mETag;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getMethod() {
        return "POST"; //$NON-NLS-1$
    }

    @Override
    public boolean handleResponse(final HttpResponse res) throws ClientProtocolException,
            IOException {

        boolean result = false;
        mStatus = res.getStatusLine().getStatusCode();
        Log.v(TAG, "Code: " + mStatus);

        //clean entity buffer for response
        mEntity = res.getEntity();
        // From here mEntity points at the response entity, not the request body; the whole stream
        // is read and the reader closed so the body is drained.
        if (mEntity != null) {
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(
                            mEntity.getContent()));
            try {
                String line = r.readLine();
                while (line != null) {
                    line = r.readLine();
                    if (line != null) {
                        Log.v(TAG, line);
                    }
                }
            } finally {
                if (r != null) {
                    r.close();
                }
            }
        }

        // Success means 200, 201 or 204; other codes leave mETag and mLocation as they were.
        if ((mStatus == HttpStatus.SC_NO_CONTENT) || (mStatus == HttpStatus.SC_OK) || (mStatus == HttpStatus.SC_CREATED)) {

            result = true;
            final Header etagh = res.getFirstHeader("Etag"); //$NON-NLS-1$
            if (etagh != null) {
                mETag = StringUtils.unquote(etagh.getValue());
            } else {
                // Non-null placeholder when no Etag header is returned.
                mETag = "no etag returned"; //$NON-NLS-1$

            }
            final Header loch = res.getFirstHeader("Location"); //$NON-NLS-1$
            if (loch != null) {
                // Unquoted like the ETag; if absent, mLocation keeps its earlier value.
                mLocation = StringUtils.unquote(loch.getValue());
            }
            Log.v(TAG, "Etag: " + mETag); //$NON-NLS-1$
        }

        return result;
    }

    /**
     * By HTTP precondition rules, If-None-Match: * makes the server refuse the request if the
     * target already exists.
     */
    public void ifNonMatch() {
        setHeader("If-None-Match", //$NON-NLS-1$
                "*");
    }

    @Override
    protected HttpEntity makeEntity() throws UnsupportedEncodingException, IOException,
            InvalidValueException {
        // Must be set before sending; after handleResponse it holds the response entity instead.
        return mEntity;
    }

    public void setContentType(final String mime) {
        setHeader("Content-Type", mime); //$NON-NLS-1$
    }

}
