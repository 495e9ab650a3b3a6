package com.norvarel.qu.open.single.activity;

import com.norvarel.game.words.R;
import com.norvarel.qu.open.QAppX5WebView;

/**
 * A game page screen on the X5 web view; its launch extras and layout are those of
 * {@link QRuntimeBaseWebActivity}.
 */
public abstract class QRuntimeX5WebActivity extends QRuntimeBaseWebActivity<QAppX5WebView> {

    protected QRuntimeX5WebActivity() {
        super("QRuntimeX5WebActivity", R.layout.q_runtime_x5_web_activity);
    }
}
