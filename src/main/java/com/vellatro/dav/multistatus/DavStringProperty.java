/*
 * Default property type that keeps an element's character data as a string. Text chunks from
 * characters are gathered in mValueList, and getValue builds and caches the result on first use.
 * Nested element events are ignored.
 */
package com.vellatro.dav.multistatus;

import com.vellatro.utils.StringUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DavStringProperty extends DavProperty {

    private String mValue = null;
    private ArrayList<String> mValueList = null;

    public DavStringProperty(String name) {
        super(name);
    }

    public DavStringProperty(String name, String namespace) {
        super(name, namespace);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The first chunk creates the list and drops any cached value.
        if (mValueList == null) {
            mValueList = new ArrayList<String>();
            mValue = null;
        }
        String s = new String(ch, start, length);
        mValueList.add(s);
    }

    @Override
    public void copyFrom(DavProperty prop) {
        super.copyFrom(prop);
        if (prop instanceof DavStringProperty) {
            DavStringProperty src = (DavStringProperty) prop;
            // The chunk list is copied so later characters calls on either object do not alter the
            // other.
            mValueList = src.mValueList == null ? null : new ArrayList<String>(src.mValueList);
            mValue = src.mValue;
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {

    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName,
            Attributes attributes) throws SAXException {

    }

    public String getValue() {
        if (mValue == null) {
            if (mValueList != null && mValueList.size() > 0) {
                // The trimmed result of StringUtils.bigJoin over the chunks is cached in mValue
                // for later calls.
                mValue = StringUtils.bigJoin(mValueList).trim();
            } else {
                mValueList = null;
                mValue = null;
            }
        }
        return mValue;
    }

    public boolean isNull() {
        // True when no character data has been received.
        return mValueList == null || mValueList.size() == 0;
    }
}
