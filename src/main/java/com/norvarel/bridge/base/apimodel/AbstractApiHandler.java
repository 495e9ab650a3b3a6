package com.norvarel.bridge.base.apimodel;

/**
 * Base of the objects whose {@link JavascriptApi} methods the page's JS calls. The bridge sets
 * the caller's {@link HybridContext} before each call.
 */
public abstract class AbstractApiHandler {

    private HybridContext hybridContext;

    public HybridContext getHybridContext() {
        return hybridContext;
    }

    public void setHybridContext(HybridContext hybridContext) {
        this.hybridContext = hybridContext;
    }

    /**
     * A successful answer without data.
     */
    public Object getResp() {
        return getResp(null);
    }

    /**
     * A successful answer carrying data.
     */
    public Object getResp(Object data) {
        ResponseItem item = new ResponseItem();
        item.errcode = 0;
        item.errmsg = "";
        item.payload = data;
        item.code = 1;
        item.msg = "";
        item.data = data;
        return item;
    }
}
