/*
 * Acts as the SAX content handler for a whole multistatus reply, collecting DavResponse objects
 * and the sync token. mParserStatus records the level: 0 before the root, 1 inside multistatus, 2
 * inside a response, sync-response or responsedescription, and 3 inside sync-token. Elements below
 * a response are forwarded to that DavResponse, with mChildNodeCount tracking the nesting depth so
 * the matching end tags go there too. Finished responses go to the ResponseListener first and are
 * stored only if it declines them.
 */
package com.vellatro.dav.multistatus;

import android.text.TextUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DavMultistatus extends MultistatusXmlElement {

    private static final String TAG = DavMultistatus.class.getName();
    private String mSyncToken = null;
    private Set<DavResponse> mResponses = new HashSet<DavResponse>();
    private MultistatusXmlElement mCurrentChild = null;
    private ArrayList<String> mText = new ArrayList<String>();
    private URI mRequestUri;
    private ResponseListener mListener = null;
    private Set<DavProperty> mProperties = new HashSet<DavProperty>();

    private int mParserStatus = 0;
    private int mChildNodeCount = 0;

    public DavMultistatus(URI requestUri) {
        super();
        mRequestUri = requestUri;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {

        switch (mParserStatus) {
        case 0:
            // The root is matched by local name alone, without checking its namespace, and any
            // other first element aborts the parse.
            if ("multistatus".equalsIgnoreCase(localName)) {
                mParserStatus = 1;
            } else {
                throw new SAXException("malformed multistatus xml: multistatus expected");
            }
            break;
        case 1:
            if ("DAV:".equals(uri) && "response".equalsIgnoreCase(localName)) {
                mCurrentChild = new DavResponse(mRequestUri);
                mParserStatus = 2;
            } else if ("DAV:".equals(uri) && "sync-response".equalsIgnoreCase(localName)) {
                mCurrentChild = new DavResponse(mRequestUri);
                mParserStatus = 2;
            } else if ("DAV:".equals(uri)
                    && "responsedescription".equalsIgnoreCase(localName)) {
                // ignoring this element
                mParserStatus = 2;
            } else if ("DAV:".equals(uri) && "sync-token".equalsIgnoreCase(localName)) {
                mParserStatus = 3;
                mText.clear();
            }
            break;
        // The response element's own start tag is not forwarded; only its descendants are, and
        // each one raises the depth count.
        case 2:
            if (mCurrentChild != null) {
                mCurrentChild.startElement(uri, localName, qName, attributes);
            }
            mChildNodeCount++;
            break;
        case 3:
            throw new SAXException("sync-token is not expected to have a child node");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text at depth zero, such as the sync token, is kept here; deeper text belongs to the
        // current response.
        if ((mChildNodeCount > 0) && (mCurrentChild != null)) {
            mCurrentChild.characters(ch, start, length);
        } else {
            mText.add(new String(ch, start, length));
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Trace for <multistatus><response><href>/a</href></response></multistatus>: the href
        // start tag raises the count to 1, and its end tag is forwarded and lowers it to 0. The
        // response's own end tag then falls through to case 2 below.
        if ((mChildNodeCount > 0) && (mCurrentChild != null)) {
            mCurrentChild.endElement(uri, localName, qName);
            mChildNodeCount--;
        } else {
            switch (mParserStatus) {
            case 0:
                throw new SAXException("malformed multistatus xml: closing tag without open tag");
            case 1:
                if ("multistatus".equalsIgnoreCase(localName)) {
                    mParserStatus = 0;
                } else {
                    throw new SAXException("malformed multistatus xml: closing multistatus expected");
                }
                break;
            case 2:
                if ("DAV:".equals(uri) && "response".equalsIgnoreCase(localName)
                        && (mCurrentChild != null)) {
                    // A listener returning true consumes the response, so it is neither given the
                    // pass-through properties nor added to mResponses.
                    if (mListener == null || !mListener.gotResponse((DavResponse) mCurrentChild)) {
                        ((DavResponse) mCurrentChild).passThroughProperties(mProperties,
                                mRequestUri);
                        mResponses.add((DavResponse) mCurrentChild);
                    }
                    mCurrentChild = null;
                } else if ("DAV:".equals(uri)
                        && "sync-response".equalsIgnoreCase(localName) && (mCurrentChild != null)) {
                    if (mListener == null || !mListener.gotResponse((DavResponse) mCurrentChild)) {
                        ((DavResponse) mCurrentChild).passThroughProperties(mProperties,
                                mRequestUri);
                        mResponses.add((DavResponse) mCurrentChild);
                    }
                    mCurrentChild = null;
                }
                mParserStatus = 1;
                break;
            case 3:
                mParserStatus = 1;
                // Characters can arrive in several chunks, so the pieces are joined, with
                // whitespace kept as sent.
                mSyncToken = TextUtils.join("", mText);
                break;
            }
            mText.clear();
        }
    }

    public String getSyncToken() {
        return mSyncToken;
    }

    /**
     * The set is kept by reference and handed to each stored response together with the request
     * URI, so it must be set before parsing to reach them.
     */
    public void passThroughProperties(Set<DavProperty> properties) {
        mProperties = properties;

    }

    /**
     * Responses sit in a HashSet, so the iterator is not guaranteed to follow document order.
     */
    public Iterator<DavResponse> getResponseIterator() {
        return mResponses.iterator();
    }

    public void setResponseListener(ResponseListener listener) {
        mListener = listener;

    }
}
