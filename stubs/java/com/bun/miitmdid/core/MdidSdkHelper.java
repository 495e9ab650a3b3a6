// Stand-in for the MSA OAID SDK's MdidSdkHelper, not served by any registry: only the member this
// app calls. The SDK needs its config asset (supplierconfig.json): without it InitSdk returns
// CODE_NO_CONFIG and reports nothing. With it, the phone's identifier service answers through the
// listener on a thread of its own: the OAID is a random id made once and kept (the service's
// store is the stand-in's preferences here), the VAID is derived from it and the developer's
// package prefix, the AAID from it and the app's package.
package com.bun.miitmdid.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.bun.supplier.IIdentifierListener;
import com.bun.supplier.IdSupplier;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MdidSdkHelper {
    private static final int CODE_OK = 0;
    private static final int CODE_NO_CONFIG = 1;

    private static final String CONFIG_ASSET = "supplierconfig.json";
    private static final String STORE = "msa_identifier_service";

    public static int InitSdk(final Context context, boolean logEnabled, final IIdentifierListener listener) {
        if (!hasConfig(context)) {
            return CODE_NO_CONFIG;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                IdSupplier supplier = new DeviceSupplier(context.getApplicationContext());
                if (listener != null) {
                    listener.OnSupport(supplier.isSupported(), supplier);
                }
            }
        }, "msa-identifier").start();
        return CODE_OK;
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

    private static class DeviceSupplier implements IdSupplier {
        private final String packageName;
        private final String oaid;

        DeviceSupplier(Context context) {
            packageName = context.getPackageName();
            oaid = deviceId(context);
        }

        private static synchronized String deviceId(Context context) {
            SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
            String id = store.getString("oaid", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                store.edit().putString("oaid", id).commit();
            }
            return id;
        }

        @Override
        public boolean isSupported() {
            return true;
        }

        @Override
        public String getOAID() {
            return oaid;
        }

        @Override
        public String getVAID() {
            int end = packageName.indexOf('.', packageName.indexOf('.') + 1);
            return derived(end < 0 ? packageName : packageName.substring(0, end));
        }

        @Override
        public String getAAID() {
            return derived(packageName);
        }

        private String derived(String scope) {
            return UUID.nameUUIDFromBytes((oaid + "/" + scope).getBytes(StandardCharsets.UTF_8)).toString();
        }
    }
}
