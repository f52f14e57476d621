package com.vellatro.dav;

import com.vellatro.dav.exceptions.DavReadOnlyException;
import com.vellatro.dav.exceptions.UnauthorizedException;
import com.vellatro.sync.SyncImpl.LocalEntity;
import com.vellatro.sync.entities.VCardEntity;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

/**
 * SHELL: to be filled (issue 4).
 */
public class CardDav extends Dav {

	public CardDav(String url) {
		super(url);
	}

	public boolean checkUrl() throws ClientProtocolException, IOException, UnauthorizedException, DavReadOnlyException {
		throw new UnsupportedOperationException();
	}

	public void getSupportedReports() throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		throw new UnsupportedOperationException();
	}

	public void loadResourceUpdates(String syncToken) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		throw new UnsupportedOperationException();
	}

	public Iterator<String> getNewResourceIterator() {
		throw new UnsupportedOperationException();
	}

	public String getEtag(String path) {
		throw new UnsupportedOperationException();
	}

	public String makeUrl(String id) {
		throw new UnsupportedOperationException();
	}

	public boolean multiget(Set<String> urls) {
		throw new UnsupportedOperationException();
	}

	public void loadResourceData(Map<String, VCardEntity> entities) {
		throw new UnsupportedOperationException();
	}

	public boolean createResource(LocalEntity entity) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		throw new UnsupportedOperationException();
	}

	public boolean UpdateResource(LocalEntity entity) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		throw new UnsupportedOperationException();
	}

	public boolean deleteResource(String path) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException {
		throw new UnsupportedOperationException();
	}
}
