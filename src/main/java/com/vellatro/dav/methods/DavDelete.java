/*
 * DELETE request with no body, whose response counts as success only for status 200 or 204.
 */
package com.vellatro.dav.methods;

import android.util.Log;

import com.vellatro.xmlserializer.InvalidStateException;
import com.vellatro.xmlserializer.InvalidValueException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;

public class DavDelete extends DavRequestBase
{
	private static final String TAG = DavDelete.class.getSimpleName();

	public DavDelete(URI uri)
	{
		super(uri);
		// Logs the target URI at verbose level when the request is built.
		Log.v(TAG, uri.toString());
	}

	public String getMethod()
	{
		return "DELETE"; //$NON-NLS-1$
	}
	
	@Override
	public boolean handleResponse(HttpResponse httpResponse) throws ClientProtocolException, IOException
	{
		HttpEntity entity = httpResponse.getEntity();
		if (entity != null) {
			// The body is consumed before the status check so the connection is released whatever
			// the outcome.
			entity.consumeContent();
		}
		int status = httpResponse.getStatusLine().getStatusCode();
		// Any other status, e.g. 202 or 404, returns false.
		return status == HttpStatus.SC_OK || status == HttpStatus.SC_NO_CONTENT;
	}

	@Override
	protected HttpEntity makeEntity() throws UnsupportedEncodingException, IOException, InvalidValueException, InvalidStateException
	{
		// Null means the request is sent without a body.
		return null;
	}
	

}
