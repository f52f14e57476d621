/*
 * Holds one vCard downloaded from the server: a content stream fixed at construction, plus an
 * etag, uid and URI set afterwards. getContent returns the stream as given.
 */
package com.vellatro.sync.entities;

import java.io.InputStream;

public class VCardEntity {
	private String mEtag;
	private String mUid;
	private String mUri;
	private final InputStream mContent;

	public VCardEntity(InputStream content) {
		this.mContent = content;
	}

	public void setEtag(String etag) {
		this.mEtag = etag;
	}

	public void setUri(String uri) {
		this.mUri = uri;
	}

	public String getEtag() {
		return mEtag;
	}

	public InputStream getContent() {
		return mContent;
	}

	public String getUri() {
		return mUri;
	}

	public void setUid(String uid) {
		this.mUid = uid;
	}

	public String getUid() {
		return mUid;
	}
}
