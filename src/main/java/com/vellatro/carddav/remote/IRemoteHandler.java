/*
 * Declares the server-side steps of a CardDAV sync: checking the address book URL, listing
 * resources with their etags, fetching vCards for chosen paths, and creating, updating and
 * deleting resources. The write methods and checkUrl declare protocol, I/O, authorization and
 * read-only exceptions, leaving the caller to decide how a sync stops.
 */
package com.vellatro.carddav.remote;

import com.vellatro.dav.exceptions.DavReadOnlyException;
import com.vellatro.dav.exceptions.UnauthorizedException;
import com.vellatro.sync.SyncImpl.LocalEntity;
import com.vellatro.sync.SyncImpl.RemoteEntity;
import com.vellatro.sync.entities.VCardEntity;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

public interface IRemoteHandler {
	public void loadResourcesData(Set<String> syncPaths,Map<String,VCardEntity> newRemote);
	public void createResources(Map<String, LocalEntity> createResource) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException;
	public void loadResourcesInfo(Map<String,RemoteEntity> remoteInfo);
	public boolean checkUrl() throws ClientProtocolException, IOException, UnauthorizedException, DavReadOnlyException;
	public void	deleteResource(Set<String> deleteResource) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException;
	public void	updateResources(Map<String, LocalEntity> updateResource) throws ClientProtocolException, DavReadOnlyException, IOException, UnauthorizedException;
}
