package com.vellatro.dav;

import android.net.Uri;
import android.util.Log;

import com.vellatro.dav.exceptions.DavReadOnlyException;
import com.vellatro.dav.exceptions.ServerError;
import com.vellatro.dav.exceptions.UnauthorizedException;
import com.vellatro.dav.methods.CardDavReportAddressBookMultiget;
import com.vellatro.dav.methods.DavDelete;
import com.vellatro.dav.methods.DavHead;
import com.vellatro.dav.methods.DavOptions;
import com.vellatro.dav.methods.DavPropFind;
import com.vellatro.dav.methods.DavPut;
import com.vellatro.dav.methods.DavReportSyncCollection;
import com.vellatro.dav.methods.DavRequestBase;
import com.vellatro.dav.multistatus.DavProperty;
import com.vellatro.dav.multistatus.DavResourceType;
import com.vellatro.dav.multistatus.DavResponse;
import com.vellatro.dav.multistatus.DavStringProperty;
import com.vellatro.dav.multistatus.DavSupportedReportSetProperty;
import com.vellatro.dav.multistatus.ResponseListener;
import com.vellatro.sync.SyncImpl.LocalEntity;
import com.vellatro.sync.entities.VCardEntity;
import com.vellatro.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.StringEntity;

/**
 * CardDAV client for one address book collection (the base URL): it lists the member cards with
 * their etags, fetches cards by addressbook-multiget and writes cards with etag preconditions.
 * Member paths are href paths in their encoded form, e.g. /alice/contacts/a.vcf.
 */
public class CardDav extends Dav {

	private final static String TAG = CardDav.class.getName();
	private static final String CARDDAV_NS = "urn:ietf:params:xml:ns:carddav";
	/**
	 * DavPut's stand-in etag when the PUT answer carried no ETag header.
	 */
	private static final String PUT_NO_ETAG = "no etag returned";

	private final Set<String> mSupportedReports = new HashSet<String>();
	/**
	 * The last listing: member path to unquoted etag, in the order the server sent them.
	 */
	private final Map<String, String> mEtags = new LinkedHashMap<String, String>();
	private final List<DavResponse> mMultigetResponses = new ArrayList<DavResponse>();

	public CardDav(String url) {
		super(url);
	}

	/**
	 * True when the collection's resourcetype holds the CardDAV addressbook type. Only when the
	 * server reports no resourcetype does the addressbook capability in the OPTIONS answer decide.
	 */
	public boolean checkUrl() throws ClientProtocolException, IOException, UnauthorizedException, DavReadOnlyException {
		DavOptions options = new DavOptions(mBaseUrl);
		executeRequest(options);
		failOnUnauthorized(options);
		DavProperty type = propFindCollection(new DavResourceType());
		if (type == null) {
			return false;
		}
		if (!(type instanceof DavResourceType) || type.getStatus() != HttpStatus.SC_OK) {
			return options.hasDavCapability("addressbook");
		}
		return ((DavResourceType) type).containsType(CARDDAV_NS + ":addressbook");
	}

	/**
	 * Keeps the report names of the collection's supported-report-set; none when the server
	 * gives none.
	 */
	public void getSupportedReports() throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		DavProperty reports = propFindCollection(new DavSupportedReportSetProperty());
		mSupportedReports.clear();
		if (reports instanceof DavSupportedReportSetProperty) {
			Iterator<String> it = ((DavSupportedReportSetProperty) reports).getReportIterator();
			while (it.hasNext()) {
				mSupportedReports.add(it.next());
			}
		}
	}

	/**
	 * Lists the member cards with their etags, by sync-collection when the server offers it, else
	 * by a depth 1 PROPFIND. Throws on any failure rather than leave a partial listing, since a
	 * card missing from the listing counts as deleted on the server.
	 */
	public void loadResourceUpdates(String syncToken) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		Map<String, String> etags = new LinkedHashMap<String, String>();
		List<DavResponse> responses = new ArrayList<DavResponse>();
		if (mSupportedReports.contains("sync-collection")) {
			DavReportSyncCollection report = new DavReportSyncCollection(mBaseUrl);
			report.setSyncToken(syncToken);
			report.requestProperty(new DavStringProperty("getetag"));
			report.setResponseListener(collector(responses));
			run(report);
			addMembers(responses, etags);
			mSyncToken = report.getSyncToken();
		} else {
			DavPropFind propFind = new DavPropFind(mBaseUrl);
			propFind.setDepth(1);
			propFind.requestProperty(new DavStringProperty("getetag"));
			propFind.setResponseListener(collector(responses));
			run(propFind);
			addMembers(responses, etags);
			mSyncToken = null;
		}
		mEtags.clear();
		mEtags.putAll(etags);
	}

	public Iterator<String> getNewResourceIterator() {
		return mEtags.keySet().iterator();
	}

	public String getEtag(String path) {
		return mEtags.get(path);
	}

	/**
	 * The full URL of the listed member with this sync id, else of id.vcf in the collection.
	 */
	public String makeUrl(String id) {
		String path = listedPath(id);
		return (path != null ? mBaseUrl.resolve(path) : memberUri(id)).toString();
	}

	/**
	 * Fetches etag and address data of the given URLs; true when a multistatus came back.
	 */
	public boolean multiget(Set<String> urls) {
		mMultigetResponses.clear();
		CardDavReportAddressBookMultiget report = new CardDavReportAddressBookMultiget(mBaseUrl);
		report.requestProperty(new DavStringProperty("getetag"));
		report.requestProperty(new DavStringProperty("address-data", CARDDAV_NS));
		report.addUrls(urls);
		report.setResponseListener(collector(mMultigetResponses));
		try {
			return executeRequest(report);
		} catch (DavReadOnlyException | IOException | UnauthorizedException e) {
			Log.e(TAG, "multiget failed: " + e);
			return false;
		}
	}

	/**
	 * Puts one entity per card of the last multiget that has address data, keyed by its sync id.
	 */
	public void loadResourceData(Map<String, VCardEntity> entities) {
		for (DavResponse response : mMultigetResponses) {
			DavProperty data = response.getProperty("address-data", CARDDAV_NS);
			String vcard = data instanceof DavStringProperty ? ((DavStringProperty) data).getValue() : null;
			if (vcard == null) {
				continue;
			}
			String path = response.getUri().getRawPath();
			VCardEntity entity = new VCardEntity(new ByteArrayInputStream(vcard.getBytes(StandardCharsets.UTF_8)));
			entity.setEtag(etagOf(response));
			entity.setUri(path);
			entity.setUid(syncId(path));
			entities.put(syncId(path), entity);
		}
	}

	/**
	 * PUTs a new card to uid.vcf, refused when a resource already exists there.
	 */
	public boolean createResource(LocalEntity entity) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		DavPut put = makePut(memberUri(entity.getUid()), entity);
		put.ifNonMatch();
		return put(put, entity);
	}

	/**
	 * PUTs the card to its listed path (else uid.vcf), refused unless the server still has the
	 * entity's etag.
	 */
	public boolean updateResource(LocalEntity entity) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		String path = listedPath(entity.getUid());
		DavPut put = makePut(path != null ? mBaseUrl.resolve(path) : memberUri(entity.getUid()), entity);
		put.ifMatch(entity.getEtag());
		return put(put, entity);
	}

	public boolean deleteResource(String path) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		checkWritable();
		return executeRequest(new DavDelete(mBaseUrl.resolve(path)));
	}

	/**
	 * Runs a depth 0 PROPFIND of the collection for one property and returns that property from
	 * the answer, or null when the request failed or the answer lacks it.
	 */
	private DavProperty propFindCollection(DavProperty prop) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		List<DavResponse> responses = new ArrayList<DavResponse>();
		DavPropFind propFind = new DavPropFind(mBaseUrl);
		propFind.setDepth(0);
		// Constructing prop has loaded its class, so the parser builds the same complex type.
		propFind.requestProperty(prop);
		propFind.setResponseListener(collector(responses));
		boolean result = executeRequest(propFind);
		failOnUnauthorized(propFind);
		if (!result || responses.isEmpty()) {
			return null;
		}
		return responses.get(0).getProperty(prop.getName(), prop.getNameSpace());
	}

	/**
	 * Adds the cards among the responses with their etags; removes those reported as gone (404).
	 * Collections (paths ending in /) are no members.
	 */
	private static void addMembers(List<DavResponse> responses, Map<String, String> etags) {
		for (DavResponse response : responses) {
			String path = response.getUri().getRawPath();
			if (path.endsWith("/")) {
				continue;
			}
			if (response.getStatus() == HttpStatus.SC_NOT_FOUND) {
				etags.remove(path);
			} else {
				etags.put(path, etagOf(response));
			}
		}
	}

	/**
	 * The unquoted getetag of a response, or "" when it has none.
	 */
	private static String etagOf(DavResponse response) {
		DavProperty etag = response.getProperty("getetag");
		String value = etag instanceof DavStringProperty ? ((DavStringProperty) etag).getValue() : null;
		return value == null ? "" : StringUtils.unquote(value);
	}

	/**
	 * The sync id of a member path: its last segment without ".vcf", as RemoteHandler derives it.
	 */
	private static String syncId(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		return name.endsWith(".vcf") ? name.substring(0, name.length() - 4) : name;
	}

	private String listedPath(String id) {
		for (String path : mEtags.keySet()) {
			if (syncId(path).equals(id)) {
				return path;
			}
		}
		return null;
	}

	private URI memberUri(String id) {
		return URI.create(mBaseUrl.toString() + Uri.encode(id, "@:") + ".vcf");
	}

	private static ResponseListener collector(final List<DavResponse> responses) {
		return new ResponseListener() {
			@Override
			public boolean gotResponse(DavResponse response) {
				responses.add(response);
				return true;
			}
		};
	}

	private void checkWritable() throws DavReadOnlyException {
		if (mReadOnly) {
			throw new DavReadOnlyException("write access is not enabled");
		}
	}

	private static void failOnUnauthorized(DavRequestBase request) throws UnauthorizedException {
		if (request.getStatus() == HttpStatus.SC_UNAUTHORIZED) {
			throw new UnauthorizedException();
		}
	}

	/**
	 * Executes a listing request: 401 throws UnauthorizedException, any other failure ServerError.
	 */
	private void run(DavRequestBase request) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		if (!executeRequest(request)) {
			failOnUnauthorized(request);
			throw new ServerError(request.getStatus(), request.getMethod() + " " + request.getURI(), "listing failed with status " + request.getStatus());
		}
	}

	private DavPut makePut(URI uri, LocalEntity entity) throws DavReadOnlyException {
		checkWritable();
		DavPut put = new DavPut(uri);
		put.setContentType("text/vcard; charset=utf-8");
		put.setEntity(new StringEntity(entity.getContent(), StandardCharsets.UTF_8));
		return put;
	}

	/**
	 * Sends the PUT; on success gives the entity the new etag (by HEAD when the answer had none)
	 * and the card's path as source id. A refused PUT returns false.
	 */
	private boolean put(DavPut put, LocalEntity entity) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		if (!executeRequest(put)) {
			failOnUnauthorized(put);
			return false;
		}
		URI uri = put.getLocation() != null ? put.getURI().resolve(put.getLocation()) : put.getURI();
		String etag = put.getEtag();
		if (PUT_NO_ETAG.equals(etag)) {
			DavHead head = new DavHead(uri);
			if (executeRequest(head)) {
				etag = head.getEtag();
			}
		}
		entity.setEtag(etag);
		entity.setSourceId(uri.getRawPath());
		return true;
	}
}
