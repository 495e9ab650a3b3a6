package com.norvarel.framework.http.napi;

/**
 * HTTP method of a request.
 */
public enum Method {
    Get,
    Post
}
