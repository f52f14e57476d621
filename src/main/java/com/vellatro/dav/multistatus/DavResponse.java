/*
 * Parses one DAV:response element of a multistatus body as a SAX handler, building its href URI,
 * its overall status and a map of its properties. Events go through a state machine keyed by
 * mParserStatus until a property element opens inside prop. From then on, events are forwarded to
 * that DavProperty while mParserSubClassCount, the depth of open elements inside it, stays above
 * zero. Character data for href and status is buffered in mText and read at the closing tag. A
 * propstat status is applied to the properties gathered in that propstat through mTempProperties.
 */
package com.vellatro.dav.multistatus;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DavResponse extends MultistatusXmlElement {
    private static final String TAG = DavResponse.class.getName();

    private static final int PARSER_STANDBY = 1;
    private static final int PARSER_IN_HREF = 2;
    private static final int PARSER_IN_PROPSTAT = 3;
    private static final int PARSER_IN_STATUS = 4;
    private static final int PARSER_IN_PROP = 5;
    private static final int PARSER_IN_PROPSTAT_STATUS = 6;

    private DavProperty mCurrentProperty = null;
    private int mParserStatus = PARSER_STANDBY;
    /**
     * Open-element depth inside mCurrentProperty; at zero, events return to this class's own state
     * machine.
     */
    private int mParserSubClassCount = 0;
    private Map<String, DavProperty> mProperties = new HashMap<String, DavProperty>();
    private int mStatus = 0;
    /**
     * Properties of the propstat being parsed, kept so its status element can set their status;
     * emptied at the end of each propstat.
     */
    private Set<DavProperty> mTempProperties = new HashSet<DavProperty>();
    private URI mUri;
    /**
     * Text chunks since the last end tag; SAX may deliver one text node in several chunks.
     */
    private ArrayList<String> mText = new ArrayList<String>();

    public DavResponse(URI uri) {
        mUri = uri;
    }

    private void setTempPropertiesStatus(int status) {
        Iterator<DavProperty> it = mTempProperties.iterator();
        while (it.hasNext()) {
            it.next().setStatus(status);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (mCurrentProperty != null) {
            mCurrentProperty.characters(ch, start, length);
        } else {
            // Text arriving after a property's end tag but before </prop> still goes to that
            // property, because mCurrentProperty is only cleared at </prop>.
            mText.add(new String(ch, start, length));
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        // The property's own closing tag also passes through here, bringing the depth back to 0.
        if (mParserSubClassCount > 0 && mCurrentProperty != null) {
            mCurrentProperty.endElement(namespaceURI, localName, qName);
            mParserSubClassCount -= 1;
        } else {
            switch (mParserStatus) {
                case PARSER_IN_HREF:
                    if ("DAV:".equals(namespaceURI)
                            && "href".equalsIgnoreCase(localName)) {
                        String text = TextUtils.join("", mText).trim();
                        mParserStatus = PARSER_STANDBY;
                        try {
                            mUri = mUri.resolve(URI.create(text).getRawPath());
                        } catch (IllegalArgumentException e) {
                            // URI.create rejects illegal characters with IllegalArgumentException;
                            // encoding all but ':' and '/' turns /cal/my file.ics into
                            // /cal/my%20file.ics.
                            mUri = mUri.resolve(URI.create(Uri.encode(text, ":/")).getRawPath());
                        }
                    }
                    break;
                case PARSER_IN_PROPSTAT:
                    if ("DAV:".equals(namespaceURI)
                            && "propstat".equalsIgnoreCase(localName)) {
                        mTempProperties.clear();
                        mParserStatus = PARSER_STANDBY;
                    }
                    break;
                case PARSER_IN_PROPSTAT_STATUS:
                    if ("DAV:".equals(namespaceURI)
                            && "status".equalsIgnoreCase(localName)) {
                        String status = TextUtils.join("", mText).trim();
                        // Only 200 and 404 are mapped; any other propstat status leaves the
                        // properties at their default status 0. The status only reaches properties
                        // already read in this propstat, so it must follow prop.
                        if (status.endsWith(" 200 OK")) {
                            setTempPropertiesStatus(HttpStatus.SC_OK);
                        } else if (status.endsWith(" 404 Not Found")) {
                            setTempPropertiesStatus(HttpStatus.SC_NOT_FOUND);
                        }
                        mParserStatus = PARSER_IN_PROPSTAT;
                    }
                    break;
                case PARSER_IN_PROP:
                    if ("DAV:".equals(namespaceURI)
                            && "prop".equalsIgnoreCase(localName)) {
                        mParserStatus = PARSER_IN_PROPSTAT;
                    }
                    mCurrentProperty = null;
                    break;
                case PARSER_IN_STATUS:
                    if ("DAV:".equals(namespaceURI)
                            && "status".equalsIgnoreCase(localName)) {
                        String status = TextUtils.join("", mText).trim();
                        // A response-level status such as HTTP/1.1 201 Created contains " 201 "
                        // and becomes SC_CREATED; codes not listed reset mStatus to 0.
                        if (status.contains(" 200 ")) {
                            mStatus = HttpStatus.SC_OK;
                        } else if (status.contains(" 201 ")) {
                            mStatus = HttpStatus.SC_CREATED;
                        } else if (status.contains(" 404 ")) {
                            mStatus = HttpStatus.SC_NOT_FOUND;
                        } else if (status.contains(" 405 ")) {
                            mStatus = HttpStatus.SC_METHOD_NOT_ALLOWED;
                        } else if (status.contains(" 507 ")) {
                            mStatus = HttpStatus.SC_INSUFFICIENT_STORAGE;
                        } else {
                            mStatus = 0;
                        }
                        mParserStatus = PARSER_STANDBY;
                    }
                    break;
            }
        }
        // Clearing after every end tag keeps text from one element out of the next element's
        // value.
        mText.clear();
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void startElement(String namespaceURI, String localName, String qName,
            Attributes attributes) throws SAXException {
        if (mParserSubClassCount > 0 && mCurrentProperty != null) {
            mCurrentProperty.startElement(namespaceURI, localName, qName, attributes);
            mParserSubClassCount += 1;
        } else {
            switch (mParserStatus) {
                case PARSER_STANDBY:
                    if ("DAV:".equals(namespaceURI)
                            && "propstat".equalsIgnoreCase(localName))
                        mParserStatus = PARSER_IN_PROPSTAT;
                    else if ("DAV:".equals(namespaceURI)
                            && "href".equalsIgnoreCase(localName))
                        mParserStatus = PARSER_IN_HREF;
                    else if ("DAV:".equals(namespaceURI)
                            && "status".equalsIgnoreCase(localName))
                        mParserStatus = PARSER_IN_STATUS;
                    break;
                case PARSER_IN_HREF:
                    throw new SAXException("no child nodes in href expected");
                case PARSER_IN_PROPSTAT:
                    if ("DAV:".equals(namespaceURI)
                            && "prop".equalsIgnoreCase(localName))
                        mParserStatus = PARSER_IN_PROP;
                    else if ("DAV:".equals(namespaceURI)
                            && "status".equalsIgnoreCase(localName))
                        mParserStatus = PARSER_IN_PROPSTAT_STATUS;
                    break;
                case PARSER_IN_PROPSTAT_STATUS:
                case PARSER_IN_STATUS:
                    throw new SAXException("no child nodes in status expected");
                case PARSER_IN_PROP:
                    // Local names are lowercased, so ids and getProperty lookups must use
                    // lowercase names.
                    mCurrentProperty = DavProperty.makeProperty(localName.toLowerCase(),
                            namespaceURI);
                    // Keyed by id, so the same property in a later propstat replaces the earlier
                    // object in the map.
                    mProperties.put(mCurrentProperty.toString(), mCurrentProperty);
                    mTempProperties.add(mCurrentProperty);
                    mCurrentProperty.setResource(this);
                    mCurrentProperty.startElement(namespaceURI, localName, qName, attributes);
                    mParserSubClassCount += 1;
                    break;
            }
        }
    }

    public DavProperty getProperty(String name) {
        return getProperty(name, "DAV:");
    }

    public DavProperty getProperty(String name, String namespace) {
        String propid = DavProperty.makePropertyId(name, namespace);
        // Returns null when the property was not part of this response.
        return mProperties.containsKey(propid) ? mProperties.get(propid) : null;
    }

    public Iterator<DavProperty> getPropertyIterator() {
        return mProperties.values().iterator();
    }

    public int getStatus() {
        return mStatus;
    }

    public URI getUri() {
        return mUri;
    }

    /**
     * Applies only when this response's path equals the request's path. Each given property
     * already parsed here receives the parsed data through copyFrom; the others are added to this
     * map as they are.
     */
    public void passThroughProperties(Set<DavProperty> properties, URI requestUri) {
        if (mUri.getPath().equals(requestUri.getPath())) {
            Iterator<DavProperty> it = properties.iterator();
            while (it.hasNext()) {
                DavProperty prop = it.next();
                String propstr = prop.toString();
                if (mProperties.containsKey(propstr)) {
                    prop.copyFrom(mProperties.get(propstr));
                } else {
                    mProperties.put(propstr, prop);
                }
            }
        }
    }

    /**
     * Must be the last call: every field is nulled, so getUri returns null and toString or any
     * parsing callback dereferencing these fields throws NullPointerException.
     */
    public void release() {
        mProperties = null;
        mTempProperties = null;
        mCurrentProperty = null;
        mUri = null;
        mText = null;
    }

    @Override
    public String toString() {
        return "DavResponse:" + mUri.toString();
    }
}
