/*
 * Parses DAV:supported-report-set into the set of report element names a resource lists.
 * mParserStatus follows nesting depth from 0 outside, through supported-report-set,
 * supported-report and report, up to 4 inside a report type element. Non-matching elements at
 * levels 1 to 3 are ignored, and their end tags match nothing, so the state is left unchanged. The
 * static block registers this class so DavProperty.makeProperty builds it for
 * supported-report-set.
 */
package com.vellatro.dav.multistatus;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DavSupportedReportSetProperty extends DavProperty {

    static {
        DavProperty.registerComplexProperty("supported-report-set", "DAV:",
                DavSupportedReportSetProperty.class);
    }

    // 0: outside, 1: supported-report-set, 2: supported-report, 3: report, 4: report type element
    private int mParserStatus = 0;
    /**
     * Holds bare local names as received; namespace is dropped and case is kept.
     */
    private Set<String> mSupportedReports;

    public DavSupportedReportSetProperty() {
        super("supported-report-set", "DAV:");
        mSupportedReports = new HashSet<String>();
    }

    public static String getPropertyName() {
        return "supported-report-set";
    }

    @Override
    public void copyFrom(DavProperty prop) {
        // Unlike the other property types, super.copyFrom is not called, so only report names are
        // merged and status and response are left as they are.
        if (DavSupportedReportSetProperty.class.isInstance(prop))
            this.mSupportedReports.addAll(((DavSupportedReportSetProperty) prop).mSupportedReports);
    }

    public Iterator<String> getReportIterator() {
        return mSupportedReports.iterator();
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName,
            Attributes attributes) throws SAXException {
        switch (mParserStatus) {
            case 0:
                if ("DAV:".equals(namespaceURI)
                        && "supported-report-set".equalsIgnoreCase(localName))
                    mParserStatus = 1;
                break;
            case 1:
                if ("DAV:".equals(namespaceURI)
                        && "supported-report".equalsIgnoreCase(localName))
                    mParserStatus = 2;
                break;
            case 2:
                if ("DAV:".equals(namespaceURI)
                        && "report".equalsIgnoreCase(localName))
                    mParserStatus = 3;
                break;
            case 3:
                // With supported-report-set, supported-report, report and sync-collection nested
                // in that order, states go 1, 2, 3, then sync-collection is recorded here and the
                // state becomes 4. The four end tags step it back to 3, 2, 1 and 0.
                this.mSupportedReports.add(localName);
                mParserStatus = 4;
                break;
            case 4:
                // A report type element may not have children.
                throw new SAXException("unexcepted child node of report");
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        switch (mParserStatus) {
            case 0:
                // State 0 means the property's own closing tag was already seen.
                throw new SAXException("Got closing tag after all tags were closed");
            case 1:
                if ("DAV:".equals(namespaceURI)
                        && "supported-report-set".equalsIgnoreCase(localName))
                    mParserStatus = 0;
                break;
            case 2:
                if ("DAV:".equals(namespaceURI)
                        && "supported-report".equalsIgnoreCase(localName))
                    mParserStatus = 1;
                break;
            case 3:
                if ("DAV:".equals(namespaceURI)
                        && "report".equalsIgnoreCase(localName))
                    mParserStatus = 2;
                break;
            case 4:
                // Any end tag in state 4 closes the report type element, since it can have no
                // children.
                mParserStatus = 3;
                break;
        }
    }
}
