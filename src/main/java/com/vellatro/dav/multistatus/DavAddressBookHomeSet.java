/*
 * Parses a CardDAV addressbook-home-set property from SAX events into a set of href strings.
 * startElement and endElement move mParserStatus through four states: 0 outside the property, 1
 * inside it, 2 inside a DAV href, and 3 inside an element nested in that href. characters collects
 * the text between tags. Hrefs are percent-encoded as they are stored. A bare absolute URL written
 * directly inside the property is also accepted when no href was found.
 */
package com.vellatro.dav.multistatus;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DavAddressBookHomeSet extends DavProperty {

    private static final String TAG = DavAddressBookHomeSet.class.getName();
    protected Set<String> mHrefs = new HashSet<String>();
    protected ArrayList<String> text = new ArrayList<String>();
    private int mParserStatus = 0;

    static {
        DavProperty.registerComplexProperty(getPropertyName(), "urn:ietf:params:xml:ns:carddav",
                DavAddressBookHomeSet.class);
    }

    public static String getPropertyName() {
        return "addressbook-home-set";
    }

    public Set<String> getAddressBookHomeSet() {
        return mHrefs;
    }

    public DavAddressBookHomeSet() {
        super(getPropertyName(), "urn:ietf:params:xml:ns:carddav");
    }

    public DavAddressBookHomeSet(String name, String nameSpace) {
        super(name, nameSpace);
    }

    /**
     * src must be a DavAddressBookHomeSet or null, since it is cast without a check; the href set
     * is replaced, not merged.
     */
    @Override
    public void copyFrom(DavProperty src) {
        super.copyFrom(src);
        if (src != null) {
            mHrefs.clear();
            mHrefs.addAll(((DavAddressBookHomeSet) src).mHrefs);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        text.add(new String(ch, start, length));
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

        switch (mParserStatus) {
        case 0:
            throw new SAXException("Got closing tag after all tags were closed!");
        case 1:
            if ("urn:ietf:params:xml:ns:carddav".equals(uri) && getPropertyName().equalsIgnoreCase(localName)) {
                mParserStatus = 0;
                if (mHrefs.size() == 0) {
                    String href = TextUtils.join("", text).trim();
                    if (href.startsWith("http://") || href.startsWith("https://")) {
                        mHrefs.add(href);
                    }
                }
            }
            break;
        case 2:
            // Encoding keeps colon, slash, dot and percent, so /dav/my books/ becomes
            // /dav/my%20books/ while already encoded sequences stay as they are.
            if ("DAV:".equals(uri) && "href".equalsIgnoreCase(localName)) {
                // href elements are stored in their encoded form
                mHrefs.add(Uri.encode(TextUtils.join("", text).trim(), ":/.%"));
                mParserStatus = 1;
            }
            break;
        case 3:
            mParserStatus = 2;
            break;
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        switch (mParserStatus) {
        case 0:
            if ("urn:ietf:params:xml:ns:carddav".equals(uri) && getPropertyName().equalsIgnoreCase(localName)) {
                mParserStatus = 1;
            }
            break;
        case 1:
            if ("DAV:".equals(uri) && "href".equalsIgnoreCase(localName)) {
                mParserStatus = 2;
            }
            break;
        case 2:
            text.clear();
            mParserStatus = 3;
            break;
        case 3:
            throw new SAXException("unexpected child node of href");
        }
        text.clear();
    }

}
