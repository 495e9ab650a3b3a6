/*
 * One background thread loops over connecting, reading and waiting for as long as running is true.
 * Each line it reads is posted to the main thread, where handleCommand turns it into broadcasts
 * that stay inside the package, notifications, or a stored guid. The guid is saved in shared
 * preferences and read again on each connect, so it survives restarts. onDestroy stops the loop by
 * clearing running, closing the connection and interrupting the thread.
 */
package com.brinotia.innotechpush.sdk;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.brinotia.innotechpush.BrinotiaPushMethod;
import com.brinotia.innotechpush.bean.UserInfoModel;
import com.brinotia.innotechpush.config.PushConstant;
import com.brinotia.innotechpush.utils.CommonUtils;
import com.brinotia.innotechpush.utils.LogUtils;
import com.brinotia.innotechpush.utils.NetWorkUtils;
import com.norvarel.framework.http.napi.HttpManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The own channel: a long connection to the push server, which sends one JSON command per line:
 * {"cmd":"guid","guid":g} gives this device's guid, {"cmd":"message","type":t,"message":{...}} a message,
 * {"cmd":"error","message":{...}} an error. Each one is broadcast, inside the app, with the actions
 * PushMessageReceiver handles. When the connection ends it connects again after a pause.
 * It also sends UserInfoModel to the push server whenever BroadcastUtils says it changed.
 */
public class SocketClientService extends Service {

    private static final String PREFS = "brinotia_push";
    private static final String KEY_GUID = "guid";
    /**
     * The 30 s pause between attempts, used both after a connection ends and while there is no
     * network.
     */
    private static final long RECONNECT_DELAY = 30 * 1000;
    /**
     * Limits only the connecting step; no read timeout is set, so a quiet connection stays open
     * until the server or onDestroy closes it.
     */
    private static final int CONNECT_TIMEOUT = 15 * 1000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running;
    private volatile HttpURLConnection connection;
    private Thread thread;

    private final BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each change broadcast sends the whole UserInfoModel again; without a guid,
            // updateUserInfo only logs.
            BrinotiaPushMethod.updateUserInfo(context);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(PushConstant.ACTION_UPDATE_USER_INFO);
        // From Android 13 on, this flag keeps other apps from reaching the receiver with the same
        // action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(userInfoReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(userInfoReceiver, filter);
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, "brinotia-socket");
        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky: if the system kills the process, the service is recreated, and onCreate starts a
        // new connection thread.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The order matters. Clearing running first keeps the loop from reconnecting, disconnect
        // wakes a blocked readLine, and interrupt wakes the sleep so that runConnection returns.
        running = false;
        unregisterReceiver(userInfoReceiver);
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
        thread.interrupt();
        super.onDestroy();
    }

    private void runConnection() {
        while (running) {
            if (NetWorkUtils.isNetworkConnected(this)) {
                // connect returns when the stream ends or running turns false, and throws on
                // network errors; in both cases the loop waits and then tries again.
                try {
                    connect();
                } catch (IOException e) {
                    LogUtils.e(this, "push connection ended: " + e);
                }
            }
            try {
                Thread.sleep(RECONNECT_DELAY);
            } catch (InterruptedException e) {
                // The interrupt comes from onDestroy and ends the thread at once.
                return;
            }
        }
    }

    private void connect() throws IOException {
        // Empty until onGuid has stored the server's first guid command.
        String guid = getSharedPreferences(PREFS, MODE_PRIVATE).getString(KEY_GUID, "");
        // the stored guid is this device's guid: the server sends one only to a device without it
        UserInfoModel.getInstance().setGuid(guid);
        // Example: app id 12 and no guid give ".../push/socket?app_id=12&guid=&package=" followed
        // by the encoded package name; resolveUrl may then swap the server.
        String url = HttpManager.resolveUrl(PushConstant.URL_SOCKET
                + "?app_id=" + PushConstant.getAppId(this)
                + "&guid=" + URLEncoder.encode(guid, "UTF-8")
                + "&package=" + URLEncoder.encode(getPackageName(), "UTF-8"));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        connection = conn;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while (running && (line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                final String command = line;
                // Commands are handled on the main thread in the order they arrive, so broadcasts
                // and notifications are not made from the reading thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        handleCommand(command);
                    }
                });
            }
        } finally {
            // Runs both on a normal end and on errors, so the next attempt starts fresh and
            // onDestroy finds null between attempts.
            conn.disconnect();
            connection = null;
        }
    }

    private void handleCommand(String line) {
        try {
            JSONObject json = new JSONObject(line);
            String cmd = json.optString("cmd");
            if ("guid".equals(cmd)) {
                onGuid(json.getString("guid"));
            } else if ("message".equals(cmd)) {
                // A missing "message" object throws and is only logged; a missing type defaults to
                // the own channel's type.
                onMessage(parseMessage(json.getJSONObject("message")), json.optString("type", PushConstant.TYPE_SOCKET));
            } else if ("error".equals(cmd)) {
                Intent intent = messageIntent(PushConstant.ACTION_ERROR, parseMessage(json.getJSONObject("message")),
                        json.optString("type", PushConstant.TYPE_SOCKET));
                sendBroadcast(intent);
            }
        } catch (JSONException e) {
            LogUtils.e(this, "bad push command: " + line);
        }
    }

    private void onGuid(String guid) {
        // Stored so the next connect sends it instead of an empty guid.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString(KEY_GUID, guid).apply();
        Intent intent = new Intent(PushConstant.ACTION_RECEIVE_GUID);
        intent.setPackage(getPackageName());
        intent.putExtra(PushConstant.EXTRA_GUID, guid);
        sendBroadcast(intent);
    }

    /**
     * A notification message (pass_through 0) is shown here, and a tap on it broadcasts MESSAGE_CLICK;
     * every message is then broadcast as RECEIVE_MESSAGE.
     */
    private void onMessage(PushMessage message, String type) {
        if (message.getPass_through() == 0) {
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // The fresh request code keeps each click PendingIntent distinct; with a fixed code,
            // FLAG_UPDATE_CURRENT would overwrite the message extras of an earlier notification.
            PendingIntent click = PendingIntent.getBroadcast(this, CommonUtils.nextNotificationId(),
                    messageIntent(PushConstant.ACTION_MESSAGE_CLICK, message, type), flags);
            CommonUtils.showNotification(this, message.getTitle(), message.getContent(), click);
        }
        // Also sent for notification messages, so receivers see every message whether or not it
        // was shown.
        sendBroadcast(messageIntent(PushConstant.ACTION_RECEIVE_MESSAGE, message, type));
    }

    private Intent messageIntent(String action, PushMessage message, String type) {
        Intent intent = new Intent(action);
        intent.setPackage(getPackageName());
        intent.putExtra(PushConstant.EXTRA_PUSH_MESSAGE, message);
        intent.putExtra(PushConstant.EXTRA_TYPE, type);
        return intent;
    }

    private static PushMessage parseMessage(JSONObject json) {
        PushMessage message = new PushMessage();
        // Missing keys give empty strings and 0. For example, {"message_id":"m1","pass_through":1}
        // yields an empty title and content, a null custom and pass_through 1, which means no
        // notification, only RECEIVE_MESSAGE.
        message.setMessageId(json.optString("message_id"));
        message.setAppId(json.optInt("app_id"));
        message.setTitle(json.optString("title"));
        message.setContent(json.optString("content"));
        // A custom JSON object becomes its JSON text; a string stays as it is.
        Object custom = json.opt("custom");
        message.setCustom(custom == null ? null : custom.toString());
        message.setPass_through(json.optInt("pass_through"));
        return message;
    }
}
