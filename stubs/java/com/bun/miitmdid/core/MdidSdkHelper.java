// Stand-in for the MSA OAID SDK's MdidSdkHelper, not served by any registry: only the member this
// app calls. The SDK asks the phone maker's identifier service; that service needs the SDK's
// config asset (supplierconfig.json) and a vendor system service, and neither exists outside such
// a phone. The stand-in checks for the asset, then reports through the listener that no supplier
// is available and returns a non-zero code.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

import java.io.InputStream;

public class MdidSdkHelper {
    private static final int CODE_NO_CONFIG = 1;
    private static final int CODE_NOT_SUPPORTED = 2;

    private static final String CONFIG_ASSET = "supplierconfig.json";

    public static int InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        if (!hasConfig(context)) {
            return CODE_NO_CONFIG;
        }
        IdSupplier supplier = new UnavailableSupplier();
        if (listener != null) {
            listener.OnSupport(supplier.isSupported(), supplier);
        }
        return CODE_NOT_SUPPORTED;
    }

    private static boolean hasConfig(Context context) {
        try {
            InputStream in = context.getAssets().open(CONFIG_ASSET);
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static class UnavailableSupplier implements IdSupplier {
        @Override
        public boolean isSupported() {
            return false;
        }

        @Override
        public String getOAID() {
            return "";
        }

        @Override
        public String getVAID() {
            return "";
        }

        @Override
        public String getAAID() {
            return "";
        }
    }
}
