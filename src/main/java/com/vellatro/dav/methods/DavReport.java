/*
 * Base for WebDAV REPORT requests whose replies are 207 multistatus XML. The constructor fixes the
 * XML content type and disables caching, and subclasses supply the request body through
 * makeEntity. handleResponse streams a 207 body through a SAX parser into a DavMultistatus, which
 * subclasses read via mMultistatusResponse. Any other reply, or a failed parse, is kept as text
 * for getError. A ResponseListener set before the request is handed to that DavMultistatus, so
 * responses can be seen as they are parsed.
 */
package com.vellatro.dav.methods;

import android.util.Log;

import com.vellatro.dav.multistatus.DavMultistatus;
import com.vellatro.dav.multistatus.ResponseListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class DavReport extends DavRequestBase {
    private static final String TAG = DavReport.class.getSimpleName();
    private StringBuilder mError = null;
    protected DavMultistatus mMultistatusResponse;

    private ResponseListener mListener = null;

    public DavReport(URI url) {
        super(url);
        setHeader("Content-Type", "application/xml; charset=\"utf-8\"");
        setHeader("Cache-Control", "no-cache");
        setHeader("Pragma", "no-cache");
    }

    /**
     * Holds the body of the last reply that was not a 207, or the parse error of a 207 that failed
     * to parse; null if handleResponse has only seen 207 replies that parsed.
     */
    public String getError() {
        if (mError != null) {
            return mError.toString();
        } else {
            return null;
        }
    }

    /**
     * Returns true only when a 207 with a body parses to the end. ParserConfigurationException and
     * SAXException are caught and recorded. An IOException from reading the body propagates,
     * though the finally block still consumes the entity first.
     */
    @Override
    public boolean handleResponse(HttpResponse response) throws ClientProtocolException,
            IOException {
        mStatus = response.getStatusLine().getStatusCode();

        HttpEntity entity = response.getEntity();

        if ((mStatus == HttpStatus.SC_MULTI_STATUS) && (entity != null)) {
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // external entities in the server response are never resolved
                xr.setEntityResolver(new EntityResolver() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                // A fresh DavMultistatus, given this request's URI, replaces any earlier result.
                // The listener must be attached here, before parse starts, for it to receive
                // responses.
                mMultistatusResponse = new DavMultistatus(getURI());
                if (mListener != null) {
                    mMultistatusResponse.setResponseListener(mListener);
                }
                xr.setContentHandler(mMultistatusResponse);
                InputSource source = new InputSource();
                source.setByteStream(entity.getContent());
                xr.parse(source);
                return true;
            } catch (ParserConfigurationException e) {
                Log.v(TAG, "Parse Error: " + e.getMessage());
                mError = new StringBuilder("Parse Error: " + e.getMessage());
            } catch (SAXException e) {
                Log.v(TAG, "Parse Error: " + e.getMessage());
                mError = new StringBuilder("Parse Error: " + e.getMessage());
            } finally {
                // Consuming the entity in every case finishes the body stream whether the parse
                // succeeded or threw.
                entity.consumeContent();
            }
        } else {
            // Non-207 replies, and 207 replies without a body, land here, so a 207 with no entity
            // leaves getError returning an empty string.
            mError = new StringBuilder(1024);
            Log.v(TAG, "Status:" + mStatus);
            if (entity != null) {
                BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));

                try {
                    String line = in.readLine();
                    while (line != null) {
                        mError.append(line).append("\n");
                        Log.v(TAG, line);
                        line = in.readLine();
                    }
                } finally {
                    if (in != null)
                        in.close();
                }
            }
        }
        return false;
    }

    @Override
    public String getMethod() {
        return "REPORT";
    }

    /**
     * A negative depth maps to the header value infinity and any other to its decimal text:
     * setDepth(-1) sends Depth: infinity and setDepth(1) sends Depth: 1.
     */
    public void setDepth(Integer depth) {
        if (depth < 0) {
            setHeader("Depth", "infinity");
        } else {
            setHeader("Depth", depth.toString());
        }
    }

    public void setResponseListener(ResponseListener listener) {
        mListener = listener;
    }
}
