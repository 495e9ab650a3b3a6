// Stand-in for the ColorOS push SDK's PushService (com.heytap.mcssdk), which no registry serves here.
// The system push service starts the app's subclass; this stand-in reads the message from the intent and
// hands it to the matching processMessage overload.
package com.heytap.mcssdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.heytap.mcssdk.d.a;
import com.heytap.mcssdk.d.b;
import com.heytap.mcssdk.d.e;

public class PushService extends Service {

    /** "command", "app" or "spt_data"; the message text is in EXTRA_CONTENT. */
    public static final String EXTRA_MESSAGE_TYPE = "message_type";
    public static final String EXTRA_CONTENT = "content";
    public static final String TYPE_COMMAND = "command";
    public static final String TYPE_APP = "app";
    public static final String TYPE_SPT_DATA = "spt_data";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
            String content = intent.getStringExtra(EXTRA_CONTENT);
            if (TYPE_COMMAND.equals(type)) {
                processMessage(this, new b(content));
            } else if (TYPE_APP.equals(type)) {
                processMessage(this, new a(content));
            } else if (TYPE_SPT_DATA.equals(type)) {
                processMessage(this, new e(content));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void processMessage(Context context, b commandMessage) {
    }

    public void processMessage(Context context, a appMessage) {
    }

    public void processMessage(Context context, e sptDataMessage) {
    }
}
