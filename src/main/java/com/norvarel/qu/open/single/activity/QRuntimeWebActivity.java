package com.norvarel.qu.open.single.activity;

import com.norvarel.game.words.R;
import com.norvarel.qu.open.QAppWebView;

/**
 * A game page screen on the system WebView; its launch extras and layout are those of
 * {@link QRuntimeBaseWebActivity}.
 */
public abstract class QRuntimeWebActivity extends QRuntimeBaseWebActivity<QAppWebView> {

    protected QRuntimeWebActivity() {
        super("QRuntimeWebActivity", R.layout.q_runtime_web_activity);
    }
}
