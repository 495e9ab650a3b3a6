package com.norvarel.qu.open;

import android.content.Context;

import com.norvarel.bridge.base.apimodel.HybridContext;
import com.norvarel.bridge.base.model.ApiRequest;
import com.norvarel.bridge.base.model.ApiResponse;
import com.norvarel.framework.core.callback.ResultCallback;

/**
 * What the game runtime asks of the host app.
 */
public interface IH5LocaleBridge {

    /**
     * Starts the host's sign-in.
     */
    void login(Context context);

    /**
     * The signed-in user's token, or empty when nobody is signed in.
     */
    String getToken(Context context);

    /**
     * Opens a host page in the app's web screen.
     */
    void openHostWebview(HybridContext hybridContext, ApiRequest.OpenHostWebViewItem item,
                         ResultCallback<ApiResponse.OpenNativePageInfo> resultCallback);
}
