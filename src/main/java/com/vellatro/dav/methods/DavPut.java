/*
 * Sends a WebDAV PUT and reads back the outcome. Callers set conditional and content-type headers
 * through the helper methods before the request is sent. handleResponse then drains the body to
 * the log and records the status. On success it also captures the ETag and Location headers that
 * getEtag and getLocation return.
 */
package com.vellatro.dav.methods;

import android.util.Log;

import com.vellatro.utils.StringUtils;
import com.vellatro.xmlserializer.InvalidStateException;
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

public class DavPut extends DavRequestBase {
    private static final String TAG = DavPut.class.getSimpleName();
    private String mETag;
    private String mLocation = null;

    public DavPut(URI url) {
        super(url);
    }

    /**
     * Returns true only for 200, 201 or 204. Any body is read fully and logged line by line before
     * the headers are examined. On any other status, mETag and mLocation keep their earlier
     * values.
     */
    @Override
    public boolean handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
        mStatus = response.getStatusLine().getStatusCode();
        Log.v(TAG, "Code: " + mStatus);
        mEntity = response.getEntity();
        if (mEntity != null) {
            BufferedReader in = new BufferedReader(new InputStreamReader(mEntity.getContent()));

            try {
                String line = in.readLine();

                while (line != null) {
                    Log.v(TAG, line);
                    line = in.readLine();
                }
            } finally {
                if (in != null)
                    in.close();
            }
        }
        if ((mStatus == HttpStatus.SC_NO_CONTENT) || (mStatus == HttpStatus.SC_OK)
                || (mStatus == HttpStatus.SC_CREATED)) {
            Header etag = response.getFirstHeader("Etag");
            if (etag != null) {
                mETag = StringUtils.unquote(etag.getValue());
            } else {
                // A successful reply without an ETag header leaves this literal text as the tag,
                // so getEtag returns it instead of null in that case.
                mETag = "no etag returned";
            }
            Header location = response.getFirstHeader("Location");
            if (location != null) {
                mLocation = StringUtils.unquote(location.getValue());
            }
            Log.v(TAG, "Etag: " + mETag);
            return true;
        }
        return false;
    }

    @Override
    public boolean expectContinue() {
        return true;
    }

    @Override
    protected HttpEntity makeEntity() throws UnsupportedEncodingException, IOException,
            InvalidValueException, InvalidStateException {
        return mEntity;
    }

    @Override
    public String getMethod() {
        return "PUT";
    }

    /**
     * Wraps the output of StringUtils.unquote in double quotes, so the header carries a quoted
     * entity tag and the PUT only applies while the resource still has that tag.
     */
    public void ifMatch(String etag) {
        setHeader("If-Match", "\"" + StringUtils.unquote(etag) + "\"");
    }

    /**
     * If-None-Match: * makes the PUT succeed only when nothing exists at the target yet.
     */
    public void ifNonMatch() {
        setHeader("If-None-Match", "*");
    }

    public void setContentType(String type) {
        setHeader("Content-Type", type);
    }

    public String getEtag() {
        return mETag;
    }

    public String getLocation() {
        return mLocation;
    }
}
