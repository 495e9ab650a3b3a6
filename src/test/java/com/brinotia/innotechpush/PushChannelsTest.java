/*
 * Drives each push entry point under Robolectric the way its sender would: a Huawei service event,
 * a vivo broadcast, the own socket service and the own broadcasts. Results are checked through
 * shown notifications, started activities and services, sent broadcasts, and what GameServer
 * records. idleUntil waits up to 10 seconds for asynchronous effects. connectOwnChannel is the
 * shared setup for tests that need a guid. tearDown destroys the socket service and clears the
 * user, so no test inherits another test's connection or sign-in.
 */
package com.brinotia.innotechpush;

import static com.norvarel.game.words.AppCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.brinotia.innotechpush.bean.UserInfoModel;
import com.brinotia.innotechpush.sdk.PushMessage;
import com.brinotia.innotechpush.sdk.SocketClientService;
import com.brinotia.innotechpush.service.GetuiPushService;
import com.brinotia.innotechpush.service.HuaweiMessageService;
import com.brinotia.innotechpush.service.InnoWakedService;
import com.google.gson.Gson;
import com.norvarel.game.words.R;
import com.norvarel.game.words.launcher.LauncherActivity;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.qbase.account.LoginEvent;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.qu.open.single.utils.PropertyUtil;
import com.norvarel.stub.server.GameServer;
import com.norvarel.stub.server.PushRoutes;
import com.norvarel.stub.server.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each push channel's entry, called the way its vendor (or the own push server) calls it, through
 * to the app's PushReciver and the push server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PushChannelsTest {

    /**
     * Started once for the whole class. Reports sent to it are awaited by path, and bindings are
     * read through PushRoutes by guid.
     */
    private static StubServer server;
    /**
     * The socket service a test built, if any; destroyed in tearDown so its connection does not
     * outlive the test.
     */
    private ServiceController<SocketClientService> socket;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() {
        if (socket != null) {
            socket.destroy();
        }
        // Clears the signed-in user so it is not bound again in the next test.
        UserSession.setUser(null);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the own channel the app started at boot, as the system would, and waits for its guid. */
    private String connectOwnChannel() throws Exception {
        // Takes the oldest queued service start, which must be the socket service the app started.
        // Any other service started before it would fail this check.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(SocketClientService.class.getName(), started.getComponent().getClassName());
        socket = Robolectric.buildService(SocketClientService.class, started).create().startCommand(0, 1);
        final String[] guid = new String[1];
        // The guid counts as ready only when the one saved in the "brinotia_push" preferences
        // equals the one UserInfoModel holds. The array lets the lambda hand the value out.
        idleUntil(10000, () -> {
            guid[0] = app().getSharedPreferences("brinotia_push", Context.MODE_PRIVATE).getString("guid", null);
            return guid[0] != null && guid[0].equals(UserInfoModel.getInstance().getGuid());
        });
        return guid[0];
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static void assertLauncherOpened() {
        // Each call removes the intent it returns, so every check sees a new activity start, and a
        // null later means nothing else was opened.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(LauncherActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void hmsTokenIsRecordedBoundAndBroadcast() throws Exception {
        final String guid = connectOwnChannel();
        Intent event = new Intent(HuaweiMessageService.ACTION_MESSAGING_EVENT)
                .putExtra(HuaweiMessageService.EXTRA_MESSAGE_TYPE, HuaweiMessageService.TYPE_NEW_TOKEN)
                .putExtra(HuaweiMessageService.EXTRA_TOKEN, "hw-token-1");
        Robolectric.buildService(HuaweiMessageService.class, event).create().startCommand(0, 1);

        // binding(guid) is null until the server has seen the guid, so it is checked before its
        // fields are read.
        idleUntil(10000, () -> PushRoutes.binding(guid) != null
                && "hw-token-1".equals(PushRoutes.binding(guid).get("device_token1")));
        assertEquals("huawei", PushRoutes.binding(guid).get("channel"));
        Intent register = null;
        // Keeps the last broadcast with the third-party register action; the token is expected
        // with an "HW_" prefix and sent only to this app's package.
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if ("com.brinotia.push.getui.third_party.register".equals(sent.getAction())) {
                register = sent;
            }
        }
        assertNotNull(register);
        assertEquals("HW_hw-token-1", register.getStringExtra("token"));
        assertEquals(app().getPackageName(), register.getPackage());
    }

    @Test
    public void hmsMessageIsShownWithPushIconAndWakesGetui() throws Exception {
        // Set before the message arrives, so the notification built for it uses this icon.
        BrinotiaPushManager.pushIcon = R.mipmap.app_launcher_icon;
        Intent event = new Intent(HuaweiMessageService.ACTION_MESSAGING_EVENT)
                .putExtra(HuaweiMessageService.EXTRA_MESSAGE_TYPE, HuaweiMessageService.TYPE_RECEIVED_MESSAGE)
                .putExtra(HuaweiMessageService.EXTRA_MESSAGE_DATA, "hms data");
        Robolectric.buildService(HuaweiMessageService.class, event).create().startCommand(0, 1);

        Notification shown = notifications().get(0);
        assertEquals("hms data", text(shown));
        assertEquals(R.mipmap.app_launcher_icon, shown.getSmallIcon().getResId());
        // Clicking the notification must open the launcher and also queue a start of
        // GetuiPushService. The loop below drains every queued service start to look for it.
        shown.contentIntent.send();
        assertLauncherOpened();
        Intent getui = null;
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (GetuiPushService.class.getName().equals(started.getComponent().getClassName())) {
                getui = started;
            }
        }
        assertNotNull(getui);
    }

    @Test
    public void vivoClickOpensAppAndReportsClick() throws Exception {
        Bundle params = new Bundle();
        // The task id travels in the params bundle. Both report paths must carry it as the first
        // entry's msg_ids, with type 9004.
        params.putString("brinotia_task_id", "task-9");
        app().sendBroadcast(new Intent("com.vivo.pushclient.action.RECEIVE")
                .putExtra("command", "notification_clicked")
                .putExtra("msg_id", 77L).putExtra("title", "t").putExtra("content", "c")
                .putExtra("params", params));
        // Runs the main looper so the receiver handles the broadcast before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertLauncherOpened();
        for (String path : new String[]{PushRoutes.NOTIFY_CS, PushRoutes.NOTIFY}) {
            // Waits up to 5000 ms for each path; null means the report never arrived.
            StubServer.Request report = server.awaitRequest(path, 5000);
            assertNotNull(path, report);
            JSONArray data = new JSONArray(report.param("data"));
            assertEquals(9004, data.getJSONObject(0).getInt("type"));
            assertEquals("task-9", data.getJSONObject(0).getJSONArray("msg_ids").getString(0));
        }
    }

    @Test
    public void ownChannelMessagesAreShownAndClickOpensApp() throws Exception {
        String guid = connectOwnChannel();

        Map<String, Object> passThrough = new HashMap<>();
        passThrough.put("title", "pass title");
        passThrough.put("content", "pass content");
        passThrough.put("pass_through", 1);
        // A pass-through message must still produce a notification showing its content.
        assertEquals(1, PushRoutes.sendMessage(guid, passThrough));
        idleUntil(10000, () -> notifications().size() == 1);
        assertEquals("pass content", text(notifications().get(0)));

        Map<String, Object> notice = new HashMap<>();
        notice.put("title", "notice");
        notice.put("content", "notice content");
        PushRoutes.sendMessage(guid, notice);
        idleUntil(10000, () -> notifications().size() == 2);
        Notification shown = notifications().get(1);
        assertEquals("notice content", text(shown));
        // Receiving the notice must not open anything by itself; only the click below may open the
        // launcher.
        assertNull(shadowOf(app()).getNextStartedActivity());
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertLauncherOpened();
    }

    /** Signs in as LoginActivity does: the user is stored, then LoginEvent reaches the launcher. */
    private static void logIn(String userId) {
        // The launcher is set up before the event is posted so it is there to receive LoginEvent,
        // and it is destroyed afterwards.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        UserSession.setUser(new Gson().fromJson("{\"token\":\"tk\",\"user_id\":\"" + userId + "\"}", UserModel.class));
        EventBus.getDefault().post(new LoginEvent());
        launcher.destroy();
    }

    @Test
    public void guidAndLoginBindTheUserOnThePushServer() throws Exception {
        final String guid = connectOwnChannel();
        idleUntil(10000, () -> PushRoutes.binding(guid) != null);

        logIn("member-5");
        idleUntil(10000, () -> "member-5".equals(PushRoutes.binding(guid).get("member_id")));
    }

    @Test
    public void userBoundBeforeTheGuidReachesThePushServerWithTheGuid() throws Exception {
        // Signing in comes before any guid exists; once the guid reaches the server, its binding
        // must already carry this member id.
        logIn("member-6");
        final String guid = connectOwnChannel();
        idleUntil(10000, () -> PushRoutes.binding(guid) != null);
        assertEquals("member-6", PushRoutes.binding(guid).get("member_id"));
    }

    @Test
    public void aFirstStartsGuestIsBoundOnThePushServer() throws Exception {
        final String guid = connectOwnChannel();
        // The privacy flag (group "system", key "privacy") and READ_PHONE_STATE are set before the
        // launcher starts. The test then waits until the launcher finishes and the guid's binding
        // names the session's user id.
        PropertyUtil.setProperty(app(), "system", "privacy", "true");
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class).setup();
        idleUntil(10000, () -> launcher.get().isFinishing() && PushRoutes.binding(guid) != null
                && UserSession.getUserId().equals(PushRoutes.binding(guid).get("member_id")));
        launcher.destroy();
    }

    @Test
    public void aRestartedChannelBindsTheUserWithTheGuidItStored() throws Exception {
        final String guid = connectOwnChannel();
        socket.destroy();
        // Clears only the in-memory guid, as a fresh process would start. The service is created
        // without a start command and must restore the guid it saved earlier.
        UserInfoModel.getInstance().setGuid(null); // a new process
        socket = Robolectric.buildService(SocketClientService.class).create();
        idleUntil(10000, () -> guid.equals(UserInfoModel.getInstance().getGuid()));

        logIn("member-7");
        idleUntil(10000, () -> "member-7".equals(PushRoutes.binding(guid).get("member_id")));
    }

    @Test
    public void wakedCallStartsThePushSdk() throws Exception {
        // Empties the queue so the next started service can only be one caused by
        // InnoWakedService.
        shadowOf(app()).clearStartedServices();
        Robolectric.buildService(InnoWakedService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app()).getNextStartedService();
        assertNotNull(started);
        assertEquals(SocketClientService.class.getName(), started.getComponent().getClassName());
    }

    /**
     * The content encodes the app id, pass-through value and type, so a notification's text tells
     * which broadcast produced it.
     */
    private static Intent ownBroadcast(String action, int appId, int passThrough, String type) {
        PushMessage message = new PushMessage();
        message.setMessageId("m1");
        message.setAppId(appId);
        message.setContent("content " + appId + "/" + passThrough + "/" + type);
        message.setPass_through(passThrough);
        return new Intent(action).setPackage(app().getPackageName())
                .putExtra("PushMessage", message).putExtra("type", type);
    }

    @Test
    public void ownChannelBroadcastRules() {
        String receive = "com.brinotia.push.RECEIVE_MESSAGE";
        // Of these six broadcasts, only app id 1001 with type "socket" and pass-through 1 or 2 may
        // show a notification. The other app id, the "getui" type, pass-through 0 and the click
        // for app id 999 must show nothing and open nothing.
        app().sendBroadcast(ownBroadcast(receive, 999, 1, "socket"));
        app().sendBroadcast(ownBroadcast(receive, 1001, 1, "getui"));
        app().sendBroadcast(ownBroadcast(receive, 1001, 0, "socket"));
        app().sendBroadcast(ownBroadcast(receive, 1001, 2, "socket"));
        app().sendBroadcast(ownBroadcast(receive, 1001, 1, "socket"));
        app().sendBroadcast(ownBroadcast("com.brinotia.push.MESSAGE_CLICK", 999, 0, "socket"));
        shadowOf(Looper.getMainLooper()).idle();

        List<Notification> shown = notifications();
        assertEquals(2, shown.size());
        assertEquals("content 1001/2/socket", text(shown.get(0)));
        assertEquals("content 1001/1/socket", text(shown.get(1)));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A click for app id 1001 opens the launcher even with type "getui", and it adds no
        // notification.
        app().sendBroadcast(ownBroadcast("com.brinotia.push.MESSAGE_CLICK", 1001, 0, "getui"));
        shadowOf(Looper.getMainLooper()).idle();
        assertLauncherOpened();
        assertTrue(notifications().size() == 2);
    }
}
