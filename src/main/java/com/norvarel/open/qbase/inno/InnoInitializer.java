package com.norvarel.open.qbase.inno;

import android.app.Application;

import com.inno.innosdk.pb.InnoMain;

/**
 * Starts the Inno device SDK for the user and reports its result; the attribution sub-channel goes
 * to the given SubChannelReturn.
 */
public class InnoInitializer {
    private static final String STATUS_SUCCESS = "success";
    private static final String STATUS_FAILURE = "failure";

    public static void init(Application application, String userId, final InitCallback callback,
                            InnoMain.SubChannelReturn subChannelReturn) {
        InnoMain.startInno(application, userId, new InnoMain.CallBack() {
            @Override
            public void onResult(int what, String errorInfo) {
                if (callback != null) {
                    callback.onInitResult(what == 0 ? STATUS_SUCCESS : STATUS_FAILURE, what, errorInfo);
                }
            }
        }, subChannelReturn);
    }

    public interface InitCallback {
        void onInitResult(String namedStatus, int what, String errorInfo);
    }
}
