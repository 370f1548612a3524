/*
 * Shared HTTP status codes and MIME type strings for building error responses.
 */
package com.miretec.demo.core;

public interface HttpConstants {

    int STATUS_NOT_FOUND = 404;

    int STATUS_DENIED = 401;

    String MIME_JSON = "application/json";

    String MIME_TEXT = "text/plain";
}
