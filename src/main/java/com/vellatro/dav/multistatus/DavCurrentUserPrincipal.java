/*
 * Parses a DAV current-user-principal property from SAX events into a set of encoded hrefs and an
 * unauthenticated flag. mParserStatus tracks the position: 0 outside the property, 1 inside it, 2
 * inside href, 3 inside a child of href, and 4 inside unauthenticated. Text gathered by characters
 * is cleared at every end tag and on entering a child of href, so an href's value is only the text
 * since then.
 */
package com.vellatro.dav.multistatus;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DavCurrentUserPrincipal extends DavProperty {

    private Set<String> mHrefs = new HashSet<String>();
    private boolean mUnauthenticated = false;
    private ArrayList<String> text = new ArrayList<String>();
    private int mParserStatus = 0;

    static {
        DavProperty.registerComplexProperty(getPropertyName(), "DAV:", DavCurrentUserPrincipal.class);
    }

    public DavCurrentUserPrincipal() {
        super(getPropertyName(), "DAV:");
    }

    public static String getPropertyName() {
        return "current-user-principal";
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        text.add(new String(ch, start, length));
    }

    /**
     * Only another DavCurrentUserPrincipal copies the hrefs and the flag; any other source copies
     * just what the base copyFrom handles.
     */
    @Override
    public void copyFrom(DavProperty src) {
        super.copyFrom(src);
        if (DavCurrentUserPrincipal.class.isInstance(src)) {
            mHrefs.clear();
            mHrefs.addAll(((DavCurrentUserPrincipal) src).mHrefs);
            mUnauthenticated = ((DavCurrentUserPrincipal) src).mUnauthenticated;
        }
    }

    @Override
    public void endElement(String nameSpaceURI, String localName, String qName) throws SAXException {

        switch (mParserStatus) {
        case 0:
            throw new SAXException("Got closing tag after all tag were closed!");
        case 1:
            if ("DAV:".equals(nameSpaceURI) && getPropertyName().equalsIgnoreCase(localName)) {
                mParserStatus = 0;
            }
            break;
        case 2:
            // An href with no namespace is accepted as well as DAV:href. For example,
            // /principals/user 1/ is stored as /principals/user%201/.
            if ((TextUtils.isEmpty(nameSpaceURI) || "DAV:".equals(nameSpaceURI))
                    && "href".equalsIgnoreCase(localName)) {
                // href elements are stored in their encoded form
                mHrefs.add(Uri.encode(TextUtils.join("", text).trim(), ":/.%"));
                mParserStatus = 1;
            }
            break;
        // Closing the child of href returns to state 2, and closing unauthenticated returns to
        // state 1.
        case 3:
            mParserStatus = 2;
            break;
        case 4:
            mParserStatus = 1;
            break;
        }
        text.clear();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName,
            Attributes attributes) throws SAXException {

        switch (mParserStatus) {
        case 0:
            if ("DAV:".equals(namespaceURI) && getPropertyName().equalsIgnoreCase(localName)) {
                mParserStatus = 1;
            }
            break;
        // Other child elements of the property leave the state at 1, so their text and end tags
        // are ignored.
        case 1:
            if ((TextUtils.isEmpty(namespaceURI) || "DAV:".equals(namespaceURI))
                    && "href".equalsIgnoreCase(localName)) {
                mParserStatus = 2;

            } else if ("DAV:".equals(namespaceURI)
                    && "unauthenticated".equalsIgnoreCase(localName)) {
                mUnauthenticated = true;
                mParserStatus = 4;
            }
            break;
        case 2:
            text.clear();
            mParserStatus = 3;
            break;
        // An element nested two levels below href, or any child of unauthenticated, aborts the
        // parse.
        case 3:
            throw new SAXException("unexcepted child node of href");
        case 4:
            throw new SAXException("unexcepted child node of unauthenticated");
        }
    }

    public Set<String> getCurrentUserPrincipal() {
        return mHrefs;
    }

    public boolean isUnauthenticated() {
        return mUnauthenticated;
    }

}
