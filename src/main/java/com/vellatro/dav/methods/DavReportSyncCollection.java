/*
 * Builds the body of a WebDAV sync-collection REPORT from a sync token, an optional result limit
 * and a set of requested properties, and reads the new token from the parsed multistatus reply.
 * The constructor fixes Depth at 1, and makeEntity rebuilds the XML from the current fields on
 * each call.
 */
package com.vellatro.dav.methods;

import android.text.TextUtils;

import com.vellatro.dav.multistatus.DavProperty;
import com.vellatro.xmlserializer.InvalidStateException;
import com.vellatro.xmlserializer.InvalidValueException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class DavReportSyncCollection extends DavReport {
    private static final String TAG = DavReportSyncCollection.class.getName();
    private String mSyncToken = "";
    private int mLimit = -1;
    private Set<DavProperty> mProperties = new HashSet<DavProperty>();

    public DavReportSyncCollection(URI url) {
        super(url);
        setDepth(1);
    }

    @Override
    protected HttpEntity makeEntity() throws UnsupportedEncodingException, IOException,
            InvalidValueException, InvalidStateException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<D:sync-collection xmlns:D=\"DAV:\">\n";
        xml += "<D:sync-token>" + TextUtils.htmlEncode(mSyncToken) + "</D:sync-token>\n";
        // Only a positive limit adds the nresults element; the default -1 leaves it out.
        if (mLimit > 0) {
            xml += "<D:limit>\n<D:nresults>" + mLimit + "</D:nresults>\n</D:limit>\n";
        }
        if (mProperties.size() > 0) {
            xml += "<D:prop>\n";
            for (DavProperty prop : mProperties) {
                // Properties in the DAV: namespace reuse the D prefix; others declare their
                // namespace as the default namespace on the element itself.
                if ("DAV:".equals(prop.getNameSpace())) {
                    xml += "<D:" + prop.getName() + "/>\n";
                } else {
                    xml += "<" + prop.getName() + " xmlns=\"" + prop.getNameSpace() + "\" />";
                }
            }
            xml += "</D:prop>\n";
        }
        xml += "</D:sync-collection>\n";
        return new StringEntity(xml, HTTP.UTF_8);
    }

    /**
     * Reads the token from the reply parsed by handleResponse, so a 207 must have been parsed
     * first; before that the multistatus field is null.
     */
    public String getSyncToken() {
        return super.mMultistatusResponse.getSyncToken();
    }

    public void setSyncToken(String syncToken) {
        // Null becomes the empty token, which the body sends as an empty sync-token element.
        this.mSyncToken = syncToken == null ? "" : syncToken;
    }

    public void requestProperty(DavProperty prop) {
        mProperties.add(prop);
    }
}
