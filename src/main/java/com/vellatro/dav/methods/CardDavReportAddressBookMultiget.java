/*
 * Builds the XML body of a CardDAV addressbook-multiget REPORT. Callers add the properties they
 * want and the resource URLs to fetch, in any order, before makeEntity runs. makeEntity writes a
 * root element holding an optional DAV prop list and one DAV href per URL that parses, then
 * returns the text as a UTF-8 string entity.
 */
package com.vellatro.dav.methods;

import android.util.Log;

import com.vellatro.dav.multistatus.DavProperty;
import com.vellatro.xmlserializer.InvalidStateException;
import com.vellatro.xmlserializer.InvalidValueException;
import com.vellatro.xmlserializer.XmlElement;
import com.vellatro.xmlserializer.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class CardDavReportAddressBookMultiget extends DavReport {

	private final static String TAG = CardDavReportAddressBookMultiget.class
			.getName();

	/**
	 * Sets, so a URL added twice is sent once; HashSet order is undefined, so prop and href order
	 * in the body is arbitrary.
	 */
	private Set<DavProperty> mProperties = new HashSet<DavProperty>();
	private Set<String> mUrls = new HashSet<String>();

	public CardDavReportAddressBookMultiget(URI uri) {
		super(uri);

	}

	/**
	 * Accumulates across calls; nothing here removes URLs once added.
	 */
	public void addUrls(Set<String> urls) {
		mUrls.addAll(urls);
	}

	@Override
	protected HttpEntity makeEntity() throws UnsupportedEncodingException,
			IOException, InvalidValueException, InvalidStateException {

		StringWriter sw = new StringWriter();

		XmlSerializer s = new XmlSerializer(sw);
		s.registerNamespace("urn:ietf:params:xml:ns:carddav");
		s.registerNamespace("DAV:");
		XmlElement o = new XmlElement("urn:ietf:params:xml:ns:carddav", "addressbook-multiget"); //$NON-NLS-1$
		// The root is handed to the serializer before its children are added below; the text is
		// read from sw only after s.close().
		s.serialize(o);

		// The prop block is written only when at least one property was requested.
		if (mProperties.size() > 0) {
			XmlElement props = new XmlElement("DAV:", "prop"); //$NON-NLS-1$

			Iterator<DavProperty> it = mProperties.iterator();
			while (it.hasNext()) {
				DavProperty nextprop = it.next();

				XmlElement prop = new XmlElement(nextprop.getNameSpace(),
						nextprop.getName());
				props.add(prop);
			}

			o.add(props);
		}
		 // one href element per requested resource
		 Iterator<String> iter = mUrls.iterator();
		 while (iter.hasNext()) {
		 String url =  iter.next();
		 try {
	            URI uri  = new URI(url); 
	           
	            // Only the raw path goes into the href, keeping percent-encoding but dropping
	            // scheme, host and query; e.g. a URL with host h and path /ab/1.vcf yields
	            // /ab/1.vcf.
	            String rawPath = uri.getRawPath();
	            XmlElement addUrl = new XmlElement("DAV:", "href");
	            addUrl.addText(rawPath);
	            o.add(addUrl);
	        } catch (Exception e) {
	            // A URL that fails to parse is logged and skipped, so the report still goes out
	            // with the remaining hrefs.
	            Log.e(TAG, "no href for " + url + ": " + e.getMessage());
	        }
		 }

		s.close();
		// The whole request body is logged at info level.
		Log.i(TAG, "cardav multiget: " + sw.toString());
		return (new StringEntity(sw.toString(), "UTF-8"));

	}

	/**
	 * Each property becomes an empty element in the DAV prop list, using its own namespace and
	 * name.
	 */
	public void requestProperty(DavProperty prop) {
		mProperties.add(prop);
	}

}
