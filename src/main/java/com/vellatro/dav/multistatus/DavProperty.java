/*
 * Base type for a WebDAV property parsed from a multistatus body, plus a static registry that
 * picks the subclass to build for a name and namespace. Each instance holds an id of the form
 * namespace|name, made by makePropertyId and cached per namespace. The namespace length stored at
 * construction lets getNameSpace and getName split that id again. makeProperty looks the id up in
 * the table filled by registerComplexProperty and otherwise falls back to DavStringProperty.
 */
package com.vellatro.dav.multistatus;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class DavProperty {
    private static final String TAG = DavProperty.class.getSimpleName();

    /**
     * Maps a property id to the subclass makeProperty instantiates; entries come from subclass
     * static initializers, so a type only counts once its class has been initialized.
     */
    private static final Map<String, Class<?>> sComplexProperties = new HashMap<String, Class<?>>();
    /**
     * Namespace to (name to id) cache, so a repeated pair yields the same String instance.
     */
    private static final Map<String, Map<String, String>> sPropnames = new HashMap<String, Map<String, String>>();

    private int mStatus = 0;
    /**
     * Length of mId's namespace prefix; getName skips one more character for the '|' separator.
     */
    int mNameSpaceLen;
    protected DavResponse mResponse = null;
    protected String mId;

    public DavProperty(String name) {
        mNameSpaceLen = "DAV:".length();
        mId = makePropertyId(name, "DAV:");
    }

    public DavProperty(String name, String namespace) {
        mNameSpaceLen = namespace.length();
        mId = makePropertyId(name, namespace);
    }

    public void setStatus(int status) {
        mStatus = status;
    }

    public void setResource(DavResponse res) {
        this.mResponse = res;
    }

    public static String makePropertyId(String name, String namespace) {
        Map<String, String> pn = sPropnames.get(namespace);
        String id;
        if (pn != null) {
            id = pn.get(name);
            if (id == null) {
                id = namespace + "|" + name;
                pn.put(name, id);
            }
        } else {
            pn = new HashMap<String, String>();
            sPropnames.put(namespace, pn);
            id = namespace + "|" + name;
            pn.put(name, id);
        }
        return id;
    }

    public static DavProperty makeProperty(String name) {
        return makeProperty(name, "DAV:");
    }

    public static DavProperty makeProperty(String name, String namespace) {
        DavProperty property = null;
        String fullname = makePropertyId(name, namespace);
        if (sComplexProperties.containsKey(fullname)) {
            Class<?> propertyClass = sComplexProperties.get(fullname);
            try {
                // Needs an accessible no-argument constructor; if reflection fails, a plain string
                // property is built instead of aborting the parse.
                property = (DavProperty) propertyClass.newInstance();
            } catch (IllegalAccessException e) {
                property = new DavStringProperty(name, namespace);
            } catch (InstantiationException e) {
                property = new DavStringProperty(name, namespace);
            }
        } else {
            property = new DavStringProperty(name, namespace);
        }

        return property;
    }

    protected static void registerComplexProperty(String name, String namespace,
            Class<?> complexProperty) {
        sComplexProperties.put(makePropertyId(name, namespace), complexProperty);
    }

    public abstract void startElement(String namespaceURI, String localName, String qName,
            Attributes attributes) throws SAXException;

    public abstract void characters(char[] ch, int start, int length) throws SAXException;

    public abstract void endElement(String namespaceURI, String localName, String qName)
            throws SAXException;

    public void copyFrom(DavProperty prop) {
        mStatus = prop.mStatus;
        mResponse = prop.mResponse;
    }

    public String getNameSpace() {
        // For getetag in DAV:, mId is DAV:|getetag and mNameSpaceLen is 4, so this returns DAV:
        // and getName returns substring(5), getetag.
        return mId.substring(0, mNameSpaceLen);
    }

    public int getStatus() {
        return mStatus;
    }

    public String getName() {
        return mId.substring(mNameSpaceLen + 1);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    @Override
    public String toString() {
        return mId;
    }
}
