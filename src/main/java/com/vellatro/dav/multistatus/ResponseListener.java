/*
 * Callback that receives a DavResponse and returns a boolean.
 */
package com.vellatro.dav.multistatus;

public interface ResponseListener {

    public boolean gotResponse(DavResponse response);
}
