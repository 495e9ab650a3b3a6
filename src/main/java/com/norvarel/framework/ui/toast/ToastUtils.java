package com.norvarel.framework.ui.toast;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norvarel.framework.core.common.App;

public class ToastUtils {

    /**
     * Shows a short toast; from any thread, it is shown on the main thread.
     */
    public static void show(final String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(App.get(), message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.get(), message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
