/*
 * Wraps the device-identifier SDK. fetchIds() initialises it synchronously, logs how long that
 * took and hands the result code to the callback. The SDK reports identifiers through OnSupport(),
 * which forwards them to the same callback.
 */
package com.norvarel.open.identifier;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

public class IdentifierLoader implements IIdentifierListener {

    private Callback listener;

    public IdentifierLoader(Callback callback) {
        listener = callback;
    }

    public void fetchIds(Context context) {
        long time = System.currentTimeMillis();
        // Passes this as the listener, so the SDK can call OnSupport().
        int code = initSdk(context);
        Log.e("identifierTime", "" + (System.currentTimeMillis() - time));
        if (listener != null) {
            listener.onCodeReceived(code);
        }
    }

    private int initSdk(Context context) {
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    @Override
    public void OnSupport(boolean isSupported, IdSupplier idSupplier) {
        // Relies on the supplier's own isSupported() rather than the isSupported argument; nothing
        // is forwarded when it is unsupported or null.
        if (idSupplier != null && idSupplier.isSupported()) {
            String oaid = idSupplier.getOAID();
            String vaid = idSupplier.getVAID();
            String aaid = idSupplier.getAAID();
            if (listener != null) {
                listener.onIdsReceived(oaid, vaid, aaid);
            }
        }
    }

    public interface Callback {
        /**
         * Receives the int result of InitSdk, widened to long.
         */
        void onCodeReceived(long code);
        void onIdsReceived(String oaid, String vaid, String aaid);
    }
}
