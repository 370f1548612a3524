/*
 * HTTP request methods used as keys when looking up mapped handlers.
 */
package com.miretec.framework.core.enums;

public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, OPTIONS
}
