package com.norvarel.qu.open;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

/**
 * Base of the runtime's web screens; its handler and permission callback are shared with the web
 * fragments.
 */
public abstract class AbstractWebViewActivity extends AppCompatActivity {

    /**
     * Lays out the page's title bar on the main thread. Message 1 is sent when the page turns
     * full screen (webview mode 2): the title bar is hidden.
     */
    public static class MyHandler extends Handler {
        private final WeakReference<RelativeLayout> toolbar;

        public MyHandler(RelativeLayout toolbar) {
            super(Looper.getMainLooper());
            this.toolbar = new WeakReference<>(toolbar);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                RelativeLayout layout = toolbar.get();
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The answer to a permission request.
     */
    public interface PermissionCallback {
        void onSuccess();

        void onFailed();
    }
}
