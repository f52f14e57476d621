/*
 * Base for SAX handlers of multistatus elements: startElement, characters and endElement from
 * DefaultHandler are redeclared abstract, so every concrete subclass must implement all three
 * callbacks.
 */
package com.vellatro.dav.multistatus;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class MultistatusXmlElement extends DefaultHandler {

    @Override
    public abstract void startElement(String namespaceURI, String localName, String qName,
            Attributes attributes) throws SAXException;

    @Override
    public abstract void characters(char[] ch, int start, int length) throws SAXException;

    @Override
    public abstract void endElement(String namespaceURI, String localName, String qName) throws SAXException;
}
