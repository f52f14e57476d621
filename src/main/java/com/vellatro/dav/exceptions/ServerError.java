/*
 * IOException that also keeps a request description and an HTTP status code as public final fields
 * beside the message.
 */
package com.vellatro.dav.exceptions;

import java.io.IOException;

public class ServerError extends IOException {
    private static final long serialVersionUID = 2184154295699279990L;

    public final String request;

    public final int statusCode;

    public ServerError(final int statusCode, final String request, final String msg) {
        super(msg);
        this.request = request;
        this.statusCode = statusCode;
    }
}
