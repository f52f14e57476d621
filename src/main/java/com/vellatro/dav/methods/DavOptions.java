/*
 * OPTIONS request that, on status 200 or 204, files every response header by name and collects the
 * tokens of Allow and DAV headers into sets queried by hasMethod and hasDavCapability. A 200 for a
 * path starting with /dav/ that carries neither header sets an extra flag. A 404 from hosts ending
 * in either of the two listed domain suffixes is treated as success, with fixed method and
 * capability values filled in. Any other status only logs the headers and returns false.
 */
package com.vellatro.dav.methods;

import android.util.Log;

import com.vellatro.xmlserializer.InvalidStateException;
import com.vellatro.xmlserializer.InvalidValueException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class DavOptions extends DavRequestBase {
    
    private static final String TAG = DavOptions.class.getName();
    
    /**
     * Reset at the start of each response; ends true only for a 200 on a /dav/ path with no Allow
     * or DAV header.
     */
    private boolean mLooksLikeZimbraShared;

    /**
     * These collections are never cleared, so handling a second response adds to the first one's
     * values.
     */
    private final Set<String> mDavCapabilities = new HashSet<String>();

    private final Set<String> mMethods = new HashSet<String>();

    /**
     * Keyed by header name exactly as received, so lookups through getResponseHeaders are
     * case-sensitive, unlike the Allow and DAV checks below.
     */
    private final Map<String, List<Header>> mResponseHeaders = new HashMap<String, List<Header>>();

    public DavOptions(final URI uri) {
        super(uri);
    }

    @Override
    protected HttpEntity makeEntity() throws UnsupportedEncodingException, IOException,
            InvalidValueException, InvalidStateException {
        return null;
    }

    @Override
    public boolean handleResponse(final HttpResponse res) throws ClientProtocolException,
            IOException {
        mStatus = res.getStatusLine().getStatusCode();
        Log.v(TAG, "Status Code: " + mStatus);
        final HttpEntity entity = res.getEntity();
        boolean result = false;
        this.mLooksLikeZimbraShared = false;

        if ((mStatus == HttpStatus.SC_OK) || (mStatus == HttpStatus.SC_NO_CONTENT)) {

            result = true;
            final HeaderIterator iter = res.headerIterator();
            
            if (mStatus == HttpStatus.SC_OK && this.getURI().getPath() != null && this.getURI().getPath().startsWith("/dav/")) { //$NON-NLS-1$
                // this looks like a zimbra shared folder
                this.mLooksLikeZimbraShared = true;
            }
            
            
            while (iter.hasNext()) {
                final Header header = iter.nextHeader();
                // Repeated headers with the same name are kept in arrival order under one key.
                List<Header> h = mResponseHeaders.get(header.getName());
                if (h == null) {
                    h = new ArrayList<Header>();
                    mResponseHeaders.put(header.getName(), h);
                }
                h.add(header);

                if (header.getName().equalsIgnoreCase("Allow")) {
                    this.mLooksLikeZimbraShared = false;
                    // getElements splits the comma-separated value into tokens, e.g. Allow: GET,
                    // PROPFIND adds GET and PROPFIND, and DAV: 1, addressbook adds 1 and
                    // addressbook; tokens keep their case.
                    for (final HeaderElement element : header.getElements()) {
                        mMethods.add(element.getName());
                    }
                } else if (header.getName().equalsIgnoreCase("DAV")) {
                    this.mLooksLikeZimbraShared = false;
                    for (final HeaderElement element : header.getElements()) {
                        mDavCapabilities.add(element.getName());
                    }
                }
            }

            if (this.mDavCapabilities.isEmpty() && this.mMethods.isEmpty()
                    && res.containsHeader("X-CalDAV-Status")) {
                // this looks like a caldav server
            } 
            
            if (entity != null) {
                // The body is consumed so the connection can be reused.
                entity.consumeContent();
            }

        } else if ((mStatus == HttpStatus.SC_NOT_FOUND)
                && (this.getURI().getHost().endsWith("iclound.com") || this
                        .getURI().getHost()
                        .endsWith("google.com"))) {
            Log.i(TAG, "iClound/Google workaround trigged");
            // Seeds the sets so that hasMethod("PROPFIND"), hasDavCapability("addressbook") and
            // hasDavCapability("1") return true despite the 404.
            mMethods.add("PROPFIND"); //$NON-NLS-1$
            mDavCapabilities.add("addressbook"); //$NON-NLS-1$
            mDavCapabilities.add("1"); //$NON-NLS-1$
            result = true;
            if (entity != null) {
                entity.consumeContent();
            }
        } else {
            // Logs each header name directly followed by its value.
            for (int i = 0; i < res.getAllHeaders().length; i++) {
                Header h = res.getAllHeaders()[i];
                Log.v(TAG,
                        h.getName() + h.getValue());
            }
        }
        return result;
    }

    public String getMethod() {
        return "OPTIONS"; //$NON-NLS-1$
    }

    public List<Header> getResponseHeaders(final String name) {
        // Returns null for a header name not seen in a successful response.
        return mResponseHeaders.get(name);
    }

    public boolean hasDavCapability(final String string) {
        return this.mDavCapabilities.contains(string);
    }

    public boolean hasMethod(final String string) {
        return this.mMethods.contains(string);
    }

}
