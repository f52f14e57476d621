/*
 * Builds and runs a WebDAV PROPFIND. The constructor sets XML content type and no-cache headers;
 * callers then add properties, depth and an optional listener before the request is sent.
 * makeEntity writes a propfind body listing the requested properties. handleResponse treats only a
 * 207 response with a body as success and parses it with SAX into a DavMultistatus, which receives
 * the requested properties and the listener; callers read the results through getResponseIterator.
 */
package com.vellatro.dav.methods;

import android.util.Log;

import com.vellatro.dav.multistatus.DavMultistatus;
import com.vellatro.dav.multistatus.DavProperty;
import com.vellatro.dav.multistatus.DavResponse;
import com.vellatro.dav.multistatus.ResponseListener;
import com.vellatro.xmlserializer.InvalidStateException;
import com.vellatro.xmlserializer.InvalidValueException;
import com.vellatro.xmlserializer.XmlElement;
import com.vellatro.xmlserializer.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.StringEntity;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class DavPropFind extends DavRequestBase {
    private static final String TAG = DavPropFind.class.getSimpleName();

    /**
     * Each property becomes one element inside the prop (or include) block of the body and is also
     * handed to the response parser.
     */
    private Set<DavProperty> mProperties = new HashSet<DavProperty>();

    private boolean mAllProperties;

    private boolean mPropertyNames;

    private DavMultistatus mMultistatusResponse;

    private StringBuilder mError;

    /**
     * Only takes effect if set before handleResponse runs.
     */
    private ResponseListener mListener = null;

    public DavPropFind(final URI uri) {
        super(uri);

        setHeader("Content-Type", "application/xml; charset=\"utf-8\"");//$NON-NLS-1$ //$NON-NLS-2$
        setHeader("Cache-Control", "no-cache");//$NON-NLS-1$ //$NON-NLS-2$
        setHeader("Pragma", "no-cache");//$NON-NLS-1$ //$NON-NLS-2$
    }

    public String getError() {
        return (mError != null) ? mError.toString() : null;
    }

    public String getMethod() {
        return "PROPFIND"; //$NON-NLS-1$
    }

    public Iterator<DavResponse> getResponseIterator() {
        // mMultistatusResponse is null until a 207 response with a body is handled, so calling
        // this earlier throws NullPointerException.
        return mMultistatusResponse.getResponseIterator();
    }

    @Override
    public boolean handleResponse(final HttpResponse res) throws ClientProtocolException, IOException {
        mStatus = res.getStatusLine().getStatusCode();
        boolean result = false;
        final HttpEntity entity = res.getEntity();
        // Only 207 Multi-Status with a body is parsed; every other outcome returns false after
        // draining any body.
        if ((mStatus == HttpStatus.SC_MULTI_STATUS) && (entity != null)) {

            result = true;

            XMLReader xmlr = null;
            try {
                // A new parser per response, with factory defaults, so namespace awareness is off.
                final SAXParserFactory spf = SAXParserFactory.newInstance();
                final SAXParser sp = spf.newSAXParser();

                xmlr = sp.getXMLReader();
                // A fresh result object per response, replacing any earlier one.
                mMultistatusResponse = new DavMultistatus(this.getURI());
                if (mListener != null) {
                    mMultistatusResponse.setResponseListener(mListener);
                }
                // The parser is told which properties were requested before parsing starts.
                mMultistatusResponse.passThroughProperties(this.mProperties);
                xmlr.setContentHandler(mMultistatusResponse);

                final InputSource source = new InputSource();
                source.setByteStream(entity.getContent());
                xmlr.parse(source);
            } catch (final SAXException e) {
                // A parse error turns the result to false; mMultistatusResponse keeps whatever was
                // built before the error.
                Log.v(TAG,
                        "parser Error " + e.getMessage());
                result = false;
            } catch (final ParserConfigurationException e) {
                Log.v(TAG,
                        e.getMessage());
                result = false;
            } finally {
                // The body is consumed in finally, so it happens on parse errors and on
                // IOExceptions from the stream as well.
                entity.consumeContent();
            }

        } else {
            if (entity != null) {
                entity.consumeContent();
            }
        }
        return result;
    }

    public void requestProperty(final DavProperty prop) {
        mProperties.add(prop);
    }

    /**
     * A negative depth is sent as "infinity".
     */
    public void setDepth(final Integer depth) {
        // depth is unboxed, so null throws NullPointerException; e.g. -1 sends infinity, 0 sends 0
        // and 1 sends 1.
        if (depth < 0) {
            setHeader("Depth", "infinity");
        } else {
            setHeader("Depth", depth.toString());
        }
    }

    @Override
    protected HttpEntity makeEntity() throws IOException, InvalidStateException,
            InvalidValueException {
        final StringWriter sw = new StringWriter();

        final XmlSerializer s = new XmlSerializer(sw);

        final XmlElement o = new XmlElement("DAV:", "propfind");//$NON-NLS-1$
        if (mAllProperties) {
            o.add(new XmlElement("DAV:", "allprop"));
        }

        if (mProperties.size() > 0) {
            XmlElement props;
            // With allprop in the body, named properties go into include; otherwise they go into
            // prop.
            if (mAllProperties) {
                props = new XmlElement("DAV:", "include");
            } else {
                props = new XmlElement("DAV:", "prop");//$NON-NLS-1$
            }
            final Iterator<DavProperty> it = mProperties.iterator();
            while (it.hasNext()) {
                final DavProperty nextprop = it.next();

                final XmlElement prop = new XmlElement(nextprop.getNameSpace(),
                        nextprop.getName());
                props.add(prop);
            }

            o.add(props);
        }

        if (mPropertyNames) {
            o.add(new XmlElement("DAV:", "propname"));
        }

        // The full tree is built before serializing, and the text is read from sw only after
        // close.
        s.serialize(o);
        s.close();

        // Sent as UTF-8, matching the charset in the Content-Type header set in the constructor.
        return (new StringEntity(sw.toString(), "UTF-8"));

    }

    public void setResponseListener(final ResponseListener davPropListener) {
        // Replaces any earlier listener; null means no listener is attached.
        this.mListener = davPropListener;

    }

}
