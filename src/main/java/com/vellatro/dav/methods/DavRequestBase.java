/*
 * Common base for the WebDAV methods: it sets the request URI and adds an entity-carrying request
 * interface on top of HttpClient's request base. Subclasses build the body in makeEntity, which
 * getEntity calls each time the client asks for it. They interpret the reply in handleResponse,
 * which stores the status that getStatus reads.
 */
package com.vellatro.dav.methods;

import com.vellatro.xmlserializer.InvalidStateException;
import com.vellatro.xmlserializer.InvalidValueException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.CloneUtils;

public abstract class DavRequestBase extends HttpRequestBase implements HttpEntityEnclosingRequest {
    protected HttpEntity mEntity;
    protected int mStatus;

    public DavRequestBase(URI url) {
        super();
        setURI(url);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The entity field is passed through CloneUtils.clone rather than left shared by reference
        // from the shallow super.clone.
        DavRequestBase result = (DavRequestBase) super.clone();
        if (this.mEntity != null) {
            result.mEntity = (HttpEntity) CloneUtils.clone(this.mEntity);
        }
        return result;
    }

    public boolean expectContinue() {
        return false;
    }

    /**
     * Any of the four checked exceptions from makeEntity is printed and turned into a null result,
     * so callers see no body instead of an exception.
     */
    public HttpEntity getEntity() {
        HttpEntity result = null;
        try {
            result = makeEntity();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InvalidValueException e) {
            e.printStackTrace();
        } catch (InvalidStateException e) {
            e.printStackTrace();
        }
        return result;
    }

    public int getStatus() {
        return mStatus;
    }

    public abstract boolean handleResponse(HttpResponse response) throws ClientProtocolException,
            IOException;

    protected abstract HttpEntity makeEntity() throws UnsupportedEncodingException, IOException,
            InvalidValueException, InvalidStateException;

    public void setEntity(HttpEntity entity) {
        mEntity = entity;
    }
}
