package com.norvarel.bridge.base.apimodel;

/**
 * The answer envelope of a JS API call. errcode 0 means success and then code is 1; msg and data
 * repeat errmsg and payload for pages that read the other names.
 */
public class ResponseItem {
    public int errcode;
    public String errmsg;
    public Object payload;
    public int code;
    public String msg;
    public Object data;
}
