package com.cocos.game;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.lang.reflect.Method;

/**
 * The resources of a dynamic core laid over the app's own: the app's package first, then the
 * core's resource package res.apk from the core directory, with the display metrics and
 * configuration of the given context. packageName is the core package's, or the app's when the
 * core brings no resource package.
 */
final class ResourceOverlay {

    final Resources resources;
    final String packageName;

    ResourceOverlay(Context context, String coreDir) {
        String apkPath = new File(coreDir, "res.apk").getAbsolutePath();
        int cookie;
        try {
            AssetManager assets = AssetManager.class.newInstance();
            // addAssetPath is not public API; reflection is the way to reach it. It answers 0 for
            // a package it could not add.
            Method addAssetPath = AssetManager.class.getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assets, context.getApplicationInfo().sourceDir);
            cookie = (Integer) addAssetPath.invoke(assets, apkPath);
            Resources base = context.getResources();
            resources = new Resources(assets, base.getDisplayMetrics(), base.getConfiguration());
        } catch (Exception e) {
            throw new IllegalStateException("cannot load core resources: " + apkPath, e);
        }
        PackageInfo info = cookie != 0 ? context.getPackageManager().getPackageArchiveInfo(apkPath, 0) : null;
        packageName = info != null ? info.packageName : context.getPackageName();
    }
}
