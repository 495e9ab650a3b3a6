package com.norvarel.open.qbase.qapp;

import android.app.Application;

import com.norvarel.qu.open.QApp;

/**
 * Base-library setup of the runtime right after QApp's fast init: the runtime reports the host's
 * own package to the Inno SDK unless the host sets another name.
 */
public class QAppSetup {

    public static void init(Application application) {
        QApp.setPackageNameForInno(application.getPackageName());
    }
}
