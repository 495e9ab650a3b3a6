package com.norvarel.qu.open.web.bridge.basic;

/**
 * Receives what the page's handler returned to a native call.
 */
public interface OnReturnValue {
    /**
     * retValue is the handler's result as JSON ("null" when it returned nothing).
     */
    void onValue(String retValue);
}
