package com.norvarel.framework.http.napi;

import com.norvarel.framework.core.utils.NameValueUtils.NameValuePair;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One request made through {@link HttpManager}; handed back to the handler with its answer.
 */
public class HttpRequest {
    final Method method;
    /** The URL as the caller gave it, before {@link HttpManager#resolveUrl(String)}. */
    final String url;
    final Map<String, String> headers;
    final List<NameValuePair> params;
    final String tag;

    HttpRequest(Method method, String url, Map<String, String> headers, List<NameValuePair> params, String tag) {
        this.method = method;
        this.url = url;
        this.headers = headers == null ? Collections.<String, String>emptyMap() : headers;
        this.params = params == null ? Collections.<NameValuePair>emptyList() : params;
        this.tag = tag;
    }
}
