/*
 * Parses the DAV:resourcetype property from the SAX events its owning response forwards,
 * collecting one entry per child element. mParserStatus tracks nesting depth: entering
 * resourcetype moves it to 1, each child element records a type and moves it to 2, and the
 * matching end tags step it back. Registering in the static block makes DavProperty.makeProperty
 * create this class for resourcetype.
 */
package com.vellatro.dav.multistatus;

import android.annotation.SuppressLint;

import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

@SuppressLint("DefaultLocale")
public class DavResourceType extends DavProperty {

    static {
        DavProperty.registerComplexProperty("resourcetype", "DAV:",
                DavResourceType.class);
    }

    // 0: outside, 1: inside resourcetype, 2: inside a type element
    private int mParserStatus = 0;
    /**
     * Entries are namespaceURI + ":" + lowercased local name, so a DAV: collection child is stored
     * as DAV::collection; containsType needs that exact form.
     */
    private Set<String> mResourceTypes;

    public DavResourceType() {
        super("resourcetype", "DAV:");
        mResourceTypes = new HashSet<String>();
    }

    public static String getPropertyName() {
        return "resourcetype";
    }

    public boolean containsType(String typename) {
        return mResourceTypes.contains(typename);
    }

    @Override
    public void copyFrom(DavProperty property) {
        super.copyFrom(property);
        // Types are merged into this set, not replacing what was already parsed here.
        if (DavResourceType.class.isInstance(property))
            this.mResourceTypes.addAll(((DavResourceType) property).mResourceTypes);
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName,
            Attributes attributes) throws SAXException {
        switch (mParserStatus) {
            case 0:
                if ("DAV:".equals(namespaceURI)
                        && "resourcetype".equalsIgnoreCase(localName))
                    mParserStatus = 1;
                break;
            case 1:
                this.mResourceTypes.add(namespaceURI + ":" + localName.toLowerCase());
                mParserStatus = 2;
                break;
            case 2:
                // Only one level of children is accepted; any element nested inside a type element
                // aborts the parse.
                throw new SAXException("unexpected child node of privilege");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        switch (mParserStatus) {
            case 0:
                throw new SAXException("Got closing tag after all tags were colsed!");
            case 1:
                if ("DAV:".equals(namespaceURI)
                        && "resourcetype".equalsIgnoreCase(localName))
                    mParserStatus = 0;
                break;
            case 2:
                // Any end tag in state 2 closes the type element, since state 2 cannot have
                // children.
                mParserStatus = 1;
                break;
        }

    }

    public Set<String> getResourceTypes() {
        return mResourceTypes;
    }
}
