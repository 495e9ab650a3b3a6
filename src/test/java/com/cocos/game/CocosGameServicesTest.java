/*
 * Starts game g1 in a Robolectric activity and tests the runtime's host services: storage,
 * authorization and settings, location, clipboard, brightness, sensors, image picking, audio
 * streams, user info and custom commands. Before each test, runGame installs the engine core,
 * initializes the runtime, launches the game and clears NativeCalls, so a test sees only the calls
 * it causes. Tests call the JNI entry points by reflection through engine, then read the game's
 * answers back by name through received and last. Dialogs, permission requests and settings
 * screens are answered through shadows, and the main looper is idled after each step so posted
 * work runs before the next assertion.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.cocos.game.utils.ZipUtils;
import com.norvarel.bridge.base.apimodel.JavascriptApi;
import com.norvarel.qu.open.cocos.GameCustomCommand;
import com.norvarel.qu.open.cocos.RuntimeGameEnv;
import com.norvarel.qu.open.cocos.interfaces.ICocosContext;
import com.norvarel.stub.server.CocosRoutes;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.NativeCalls;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

/**
 * A game runs under the engine stand-in, started as the host starts it; tests call the engine's
 * entry points (JNI._onJni…) and read what the native stand-in received. The test plays the host.
 * Cocos tests keep the default config: the native library loads in one sandbox only.
 */
@RunWith(RobolectricTestRunner.class)
public class CocosGameServicesTest {

    private Activity host;
    private CocosGameRuntime runtime;
    /**
     * Set in onGameHandleCreated; permission and activity results are forwarded to it the way a
     * host forwards them.
     */
    private CocosGameHandle handle;
    private boolean started;
    // The handle keeps the host's listeners weakly: the test holds them.
    private Object listener;

    @Before
    public void runGame() throws Exception {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // The core is unpacked into the storage path named in these options before the same
        // options are passed to initRuntime.
        Bundle options = RuntimeGameEnv.buildRuntimeOptions(host);
        installCore(options.getString("rt_storage_path_core"));
        // runtime is read on the next statement, so this setup depends on onSuccess having run
        // before initRuntime returns; a failure is rethrown and fails setup.
        CocosGame.initRuntime(host, "user-1", options,
                new CocosGameRuntime.RuntimeInitializeListener() {
                    @Override public void onSuccess(CocosGameRuntime r) { runtime = r; }
                    @Override public void onFailure(Throwable t) { throw new AssertionError(t); }
                });
        runtime.runGame(host, "g1", new Bundle(), new CocosGameRuntime.GameRunListener() {
            // The new handle's view becomes the activity's content and gets window focus, as a
            // host would do.
            @Override public void onGameHandleCreated(CocosGameHandle h) {
                handle = h;
                host.setContentView(h.getGameView());
                h.onWindowFocusChanged(true);
            }
            @Override public void onSuccess() { started = true; }
            @Override public void onFailure(Throwable t) { throw new AssertionError(t); }
        });
        // Launch work is posted to the main looper; idling runs it so that started can be checked.
        idle();
        assertTrue(started);
        // Cleared so that calls made during launch are not counted by any test.
        NativeCalls.calls.clear();
    }

    /** The app ships no engine: the core the launch would download, unzipped as it installs it. */
    private void installCore(String coreDir) throws Exception {
        File zip = new File(host.getCacheDir(), "core.zip");
        // The core zip for version 1.3.8 is written to the cache and then unzipped; unzip reports
        // success as a boolean.
        Files.write(zip.toPath(), CocosRoutes.coreZip("1.3.8"));
        assertTrue(ZipUtils.unzip(zip.getPath(), coreDir, null, null));
    }

    private boolean exited;

    @After
    public void exitGame() {
        if (exited) return;
        exited = true;
        runtime.exitGame("g1", new CocosGameRuntime.GameExitListener() {
            @Override public void onSuccess() { }
            @Override public void onFailure(Throwable t) { throw new AssertionError(t); }
        });
        idle();
    }

    private static void idle() {
        // Runs only the tasks that are already due; work delayed in time needs idleFor, as play
        // uses.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls an entry point the way the engine does, then lets the GL thread run. */
    private static Object engine(String name, Object... args) throws Exception {
        // Methods are matched by name alone, so the first declared method with that name is used;
        // reflection unboxes the arguments, and the null receiver requires the method to be
        // static.
        for (Method m : JNI.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                Object result = m.invoke(null, args);
                idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The arguments of each call the engine received under name. */
    private static List<List<Object>> received(String name) {
        List<List<Object>> found = new ArrayList<>();
        // The scan holds the list's own lock, so it does not overlap any other code that locks the
        // same list.
        synchronized (NativeCalls.calls) {
            for (NativeCalls.Call c : NativeCalls.calls) {
                if (c.name.equals(name)) found.add(c.args);
            }
        }
        return found;
    }

    private static List<Object> last(String name) {
        List<List<Object>> all = received(name);
        // If nothing was received under that name, get(-1) throws IndexOutOfBoundsException, which
        // fails the test.
        return all.get(all.size() - 1);
    }

    private static List<Object> args(Object... values) {
        return Arrays.asList(values);
    }

    private static void authorize(String key) throws Exception {
        // Sends a one-element JSON array; for example, location becomes ["location"].
        engine("_onJniAuthorize", "[\"" + key + "\"]");
    }

    private static void click(int button) {
        // Presses the given button on the dialog shown most recently.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private void grant(String permission) {
        shadowOf(host.getApplication()).grantPermissions(permission);
    }

    /** The user answers the system's last request; the host forwards it. */
    private void answerSystem(boolean allow) {
        // Only the first requested permission is read and answered.
        ShadowActivity.PermissionsRequest r = shadowOf(host).getLastRequestedPermission();
        // The grant is recorded before the result is forwarded, so the permission state already
        // matches the answer when the handle receives it.
        if (allow) grant(r.requestedPermissions[0]);
        handle.onRequestPermissionsResult(r.requestCode, r.requestedPermissions,
                new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    /** The user grants it on the settings screen the game opened, and comes back. */
    private void grantInSettings(String permission) {
        ShadowActivity.IntentForResult settings = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        grant(permission);
        // RESULT_CANCELED with no data is what a settings screen returns, so the handle can learn
        // the outcome only from the permission now granted.
        handle.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        idle();
    }

    @Test
    public void storageKeepsItemsAndRefusesAnItemPastOneMegabyte() throws Exception {
        // Init returns true for the store named data.
        assertEquals(true, engine("_onJniLocalStorageInit", "data"));
        engine("_onJniLocalStorageSetItem", "best", "42");
        engine("_onJniLocalStorageSetItem", "name", "ann");
        // Setting best again replaces its value instead of adding a key: the length stays 2, and
        // index 1 holds best.
        engine("_onJniLocalStorageSetItem", "best", "43");
        assertEquals("43", engine("_onJniLocalStorageGetItem", "best"));
        assertEquals("best", engine("_onJniLocalStorageGetKey", 1));
        assertEquals(2, engine("_onJniLocalStorageGetLength"));
        engine("_onJniLocalStorageRemoveItem", "best");
        assertNull(engine("_onJniLocalStorageGetItem", "best"));

        // An item of exactly 1024 × 1024 = 1048576 chars is accepted; at 1048577 chars it is
        // dropped, so reading it back gives null.
        String megabyte = text(1024 * 1024, 'x');
        engine("_onJniLocalStorageSetItem", "big", megabyte + "x");
        assertNull(engine("_onJniLocalStorageGetItem", "big"));
        engine("_onJniLocalStorageSetItem", "big", megabyte);
        assertEquals(megabyte, engine("_onJniLocalStorageGetItem", "big"));
        engine("_onJniLocalStorageClear");
        assertEquals(0, engine("_onJniLocalStorageGetLength"));
    }

    @Test
    public void storageRefusesANewItemPastTenMegabytesButReplacesOneInPlace() throws Exception {
        engine("_onJniLocalStorageInit", "data");
        String megabyte = text(1024 * 1024, 'x');
        // k0 to k8 are stored; the tenth 1 MiB item, k9, is refused as a new item.
        for (int i = 0; i < 10; i++) {
            engine("_onJniLocalStorageSetItem", "k" + i, megabyte);
        }
        assertNull(engine("_onJniLocalStorageGetItem", "k9"));
        String other = text(1024 * 1024, 'y');
        // Replacing k0 with another 1 MiB value succeeds even though the store is already at its
        // limit.
        engine("_onJniLocalStorageSetItem", "k0", other);
        assertEquals(other, engine("_onJniLocalStorageGetItem", "k0"));
    }

    private static String text(int length, char c) {
        // A new char array is filled with '\0', and replace turns it into length copies of c.
        return new String(new char[length]).replace('\0', c);
    }

    @Test
    public void authorizeAsksTheUserOnceAndRemembersADenial() throws Exception {
        authorize("location");
        Object asked = ShadowAlertDialog.getLatestAlertDialog();
        click(DialogInterface.BUTTON_NEGATIVE);
        // nativeOnAuthorize carries the allowed keys, the denied keys and an error, which is null
        // here.
        assertEquals(args("[]", "[\"location\"]", null), last("nativeOnAuthorize"));
        authorize("location");
        // The remembered denial means no new dialog is shown, yet the game still gets a second
        // answer.
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(2, received("nativeOnAuthorize").size());
        engine("_onJniGetSetting");
        // GetSetting reports status 0 and a JSON map of each remembered key.
        assertEquals(args(0, "{\"location\":false}"), last("nativeOnGetSetting"));
    }

    @Test
    public void authorizeAllowedByTheUserAsksTheSystemAndIsRemembered() throws Exception {
        authorize("camera");
        click(DialogInterface.BUTTON_POSITIVE);
        // The positive button leads to a system request for CAMERA, and the game gets no answer
        // until the system answers.
        assertEquals(Manifest.permission.CAMERA, shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(received("nativeOnAuthorize").isEmpty());
        answerSystem(true);
        assertEquals(args("[\"camera\"]", "[]", null), last("nativeOnAuthorize"));

        Object asked = ShadowAlertDialog.getLatestAlertDialog();
        authorize("camera");
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
        // The second authorize is answered from memory with the same lists.
        assertEquals(args("[\"camera\"]", "[]", null), received("nativeOnAuthorize").get(1));
        engine("_onJniGetSetting");
        assertEquals(args(0, "{\"camera\":true}"), last("nativeOnGetSetting"));
    }

    @Test
    public void authorizeDeniedForGoodSendsTheUserToTheSettingsScreenAndReadsItBack() throws Exception {
        // In this test, writePhotosAlbum is backed by WRITE_EXTERNAL_STORAGE.
        authorize("writePhotosAlbum");
        click(DialogInterface.BUTTON_POSITIVE);
        // The system no longer asks (no rationale): the game offers the settings screen.
        answerSystem(false);
        // This positive button is on the game's offer to open settings, which starts the app
        // details screen.
        click(DialogInterface.BUTTON_POSITIVE);
        grantInSettings(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(args("[\"writePhotosAlbum\"]", "[]", null), last("nativeOnAuthorize"));
    }

    @Test
    public void authorizeRefusedByThePermissionStoreAnswersTheErrorWithoutAsking() throws Exception {
        // The permission store throws on a single-key lookup; the test expects the error to be
        // answered without showing any dialog.
        listener = new GameHandleInternal.CorePermissionListener() {
            @Override public Map<String, Boolean> getAllPermission(String appId) { return new HashMap<>(); }
            @Override public int getSinglePermission(String appId, String key) { throw new IllegalStateException(key); }
            @Override public void updatePermission(String appId, String[] allow, String[] deny) { }
        };
        ((GameHandle) handle).setOnGamePermissionListener((GameHandleInternal.CorePermissionListener) listener);
        authorize("location");
        // The error string arrives as the third argument, and both lists are empty.
        assertEquals(args("[]", "[]", "invalid permission string"), last("nativeOnAuthorize"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Set when the host dialog opens; the test uses it to change permissions and to finish.
     */
    private CocosGameHandle.GameAuthoritySettingHandle settingHandle;
    /**
     * The permission map the dialog was opened with.
     */
    private final Map<CocosGameHandle.Permission, Boolean> shown = new HashMap<>();
    /**
     * Each change the dialog reported, written as NAME=value.
     */
    private final List<String> changes = new ArrayList<>();

    /** The host's settings dialog: it shows the permissions and reports each change. */
    private void openSetting() throws Exception {
        // The listener copies the handle and the initial map, and records every permission change
        // in order.
        handle.setGameOpenSettingDialogListener(new CocosGameHandle.GameOpenSettingDialogListener() {
            @Override
            public void onSettingDialogOpen(CocosGameHandle.GameAuthoritySettingHandle h,
                                            Map<CocosGameHandle.Permission, Boolean> permissions) {
                settingHandle = h;
                shown.putAll(permissions);
            }

            @Override
            public void onPermissionChanged(CocosGameHandle.Permission permission, boolean enable) {
                changes.add(permission + "=" + enable);
            }
        });
        engine("_onJniOpenSetting");
    }

    @Test
    public void openSettingTurnsADeniedPermissionOn() throws Exception {
        authorize("location");
        click(DialogInterface.BUTTON_NEGATIVE);
        // With no dialog listener set, OpenSetting fails with status 1.
        engine("_onJniOpenSetting");
        assertEquals(args(1, "open setting dialog fail"), last("nativeOnOpenSetting"));

        openSetting();
        assertEquals(false, shown.get(CocosGameHandle.Permission.LOCATION));
        // Turning LOCATION on starts a system request; finish then closes the dialog and answers
        // with the resulting map.
        settingHandle.changePermission(CocosGameHandle.Permission.LOCATION, true);
        answerSystem(true);
        settingHandle.finish();
        idle();
        assertEquals(args("LOCATION=true"), changes);
        assertEquals(args(0, "{\"location\":true}"), last("nativeOnOpenSetting"));
        authorize("location");
        // After the change, authorizing location is answered as allowed.
        assertEquals(args("[\"location\"]", "[]", null), last("nativeOnAuthorize"));
    }

    @Test
    public void openSettingSendsAPermissionDeniedForGoodToTheSettingsScreen() throws Exception {
        authorize("camera");
        click(DialogInterface.BUTTON_NEGATIVE);
        openSetting();
        settingHandle.changePermission(CocosGameHandle.Permission.CAMERA, true);
        // Because the system refuses with no rationale, the game offers the settings screen; the
        // permission is granted there, and the change is reported once.
        answerSystem(false);
        click(DialogInterface.BUTTON_POSITIVE);
        grantInSettings(Manifest.permission.CAMERA);
        assertEquals(args("CAMERA=true"), changes);
    }

    @Test
    public void locationReachesTheEngineOnceFromTheHostsProvider() throws Exception {
        // The permission and an enabled GPS provider are set up before GetLocation is called with
        // wgs84 and true.
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = host.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        engine("_onJniGetLocation", "wgs84", true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setAltitude(35);
        shadowOf(manager).simulateLocation(fix);
        idle();
        // A second fix is delivered, yet only one answer is expected, so the request is served
        // once.
        shadowOf(manager).simulateLocation(fix);
        idle();
        assertEquals(1, received("nativeOnGetLocation").size());
        // The answer's first argument is a JSON string with latitude, longitude and altitude.
        JSONObject json = new JSONObject((String) last("nativeOnGetLocation").get(0));
        assertEquals(48.85, json.getDouble("latitude"), 1e-9);
        assertEquals(2.35, json.getDouble("longitude"), 1e-9);
        assertEquals(35, json.getDouble("altitude"), 1e-9);
    }

    @Test
    public void clipboardIsTheHostsClipboard() throws Exception {
        engine("_onJniSetClipboardData", "code-123");
        ClipboardManager clipboard = host.getSystemService(ClipboardManager.class);
        // SetClipboardData writes the host's primary clip, and GetClipboardData reads back what
        // the host placed there.
        assertEquals("code-123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "from host"));
        engine("_onJniGetClipboardData");
        assertEquals(args("from host"), last("nativeOnGetClipboardData"));
    }

    @Test
    public void brightnessIsTheSystemsUntilTheGameSetsItsWindows() throws Exception {
        // On the system's 0–255 scale, 204 reads as 204 / 255 = 0.8.
        Settings.System.putInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 204);
        assertEquals(0.8f, (Float) engine("_onJniGetScreenBrightness"), 1e-6f);
        // A value of 1.4 is set on the window as 1, and from then on reads return the window's
        // value instead of the system's.
        engine("_onJniSetScreenBrightness", 1.4f);
        assertEquals(1f, host.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(1f, (Float) engine("_onJniGetScreenBrightness"), 0f);
    }

    @Test
    public void compassAndAccelerometerReachTheEngineFromTheHostsSensors() throws Exception {
        SensorManager sensors = host.getSystemService(SensorManager.class);
        // Both sensors are registered with the shadow manager so that the start calls can find
        // them.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetic);

        engine("_onJniStartCompass");
        // Lying flat with the magnetic north to its left: the top points east.
        sense(sensors, accelerometer, 0, 0, 9.81f);
        // With gravity along z and the field at x = -30, the expected heading is 90 degrees.
        sense(sensors, magnetic, -30, 0, -40);
        assertEquals(90f, (Float) last("nativeOnCompassChangeData").get(0), 1e-3f);
        engine("_onJniStopCompass");
        // Stopping removes every registered listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());

        // 100 is passed as the entry point's argument.
        engine("_onJniStartAccelerometer", 100);
        // The x and y readings of 0 stay 0; only z is split between gravity and motion.
        sense(sensors, accelerometer, 0, 0, 10);
        // The first gravity estimate is a fifth of the sample: the rest is the device's motion.
        assertEquals(args(0f, 0f, 8f), last("nativeOnAccelerometer"));
        engine("_onJniStopAccelerometer");
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        // The compass, already stopped, sent no further data while the accelerometer ran.
        assertEquals(1, received("nativeOnCompassChangeData").size());
    }

    private static void sense(SensorManager sensors, Sensor sensor, float... values) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
        idle();
    }

    @Test
    public void aChosenImageComesBackAsATempPathOnceStorageIsGranted() throws Exception {
        // A 4-byte file, so the size the picker reports is "4".
        final File photo = new File(host.getFilesDir(), "photo.png");
        Files.write(photo.toPath(), "png!".getBytes("UTF-8"));
        final Bundle[] asked = new Bundle[1];
        // Both overloads are implemented; the count-only one fails the test, which shows that the
        // Bundle variant is the one called.
        listener = new CocosGameHandle.GameChooseImageListenerV2() {
            @Override
            public void onChooseImage(CocosGameHandle.GameChooseImageHandle h, Bundle args) {
                asked[0] = args;
                HashMap<String, String> image = new HashMap<>();
                image.put("path", photo.getPath());
                image.put("size", "4");
                h.success(new ArrayList<>(Arrays.asList(image)));
            }

            @Override
            public void onChooseImage(CocosGameHandle.GameChooseImageHandle h, int count) {
                throw new AssertionError("the V2 listener is asked");
            }
        };
        handle.setChooseImageListener((CocosGameHandle.GameChooseImageListener) listener);
        // With a V2 listener, chooseImage reports API version 2; without a listener it reports 0.
        engine("_onJniGetApiVersion", "chooseImage");
        assertEquals(args("chooseImage", 2), last("nativeOnGetApiVersionComplete"));

        // Count 1 and newline-separated sources; the storage permission is requested before the
        // picker is asked.
        engine("_onJniChooseImage", 1, "album\ncamera");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(host).getLastRequestedPermission().requestedPermissions[0]);
        answerSystem(true);
        // The storage answer is not taken for an authorize answer.
        assertTrue(received("nativeOnAuthorize").isEmpty());
        assertEquals(1, asked[0].getInt("count"));
        // The newline-separated sources reach the picker as a list.
        assertEquals(Arrays.asList("album", "camera"), asked[0].getStringArrayList("sourceType"));

        JSONObject result = new JSONObject((String) last("nativeOnChooseImageComplete").get(0));
        File temp = new File(result.getJSONArray("tempFilePaths").getString(0));
        // The picked file is copied under cache/cocos_runtime/g1/temp, where g1 is the game id,
        // and keeps its bytes and size.
        assertEquals(new File(host.getCacheDir(), "cocos_runtime/g1/temp").getAbsolutePath(), temp.getParent());
        assertEquals("png!", new String(Files.readAllBytes(temp.toPath()), "UTF-8"));
        assertEquals("4", result.getJSONArray("tempFiles").getJSONObject(0).getString("size"));
    }

    @Test
    public void choosingAnImageFailsWhenStorageIsRefusedOrWithoutAHostPicker() throws Exception {
        engine("_onJniChooseImage", 1, "album");
        // A refused storage request is answered with an empty string.
        answerSystem(false);
        assertEquals(args(""), last("nativeOnChooseImageComplete"));
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once storage is granted, the missing picker also gives an empty answer, the second one
        // received.
        engine("_onJniChooseImage", 1, "album");
        assertEquals(2, received("nativeOnChooseImageComplete").size());
        assertEquals(args(""), last("nativeOnChooseImageComplete"));
        engine("_onJniGetApiVersion", "chooseImage");
        assertEquals(args("chooseImage", 0), last("nativeOnGetApiVersionComplete"));
    }

    @Test
    public void aHandleTakesADrawFrameListenerAfterItsGameExited() throws Exception {
        // The game is exited here, and the @After call then returns early.
        exitGame();
        // The host clears its listeners from the exited handle.
        handle.setGameDrawFrameListener(null);
        handle.setSkippedFrameWarningListener(null);
    }

    @Test
    public void unzipIntoAnEmptyDestinationWritesRootEntriesInTheWorkingDirectory() throws Exception {
        File zip = new File(host.getCacheDir(), "core.zip");
        // The same core zip as in setup is unzipped again with an empty destination.
        Files.write(zip.toPath(), CocosRoutes.coreZip("1.3.8"));
        File builtin = new File("_jsb-builtin.js");
        try {
            // With an empty destination, root entries go to the process working directory, so the
            // finally block deletes both scripts there.
            assertTrue(ZipUtils.unzip(zip.getPath(), "", "script/", null));
            assertEquals("// jsb builtin, core 1.3.8\n", new String(Files.readAllBytes(builtin.toPath()), "UTF-8"));
        } finally {
            builtin.delete();
            new File("_jsb-runtime.js").delete();
        }
    }

    private static void play(Object stream, int audioId, int ms) throws Exception {
        // Sets the audio id and starts playback, then advances the clock by ms so that the timed
        // callbacks fire.
        engine("_onJniAudioEngineStreamVoidMethodWithIntParam", stream, "setAudioId", audioId);
        engine("_onJniAudioEngineStreamVoidMethod", stream, "play");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void anAudioStreamPlaysAndReportsItsEvents() throws Exception {
        // The media is 3000 ms long and prepares after a 100 ms delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/game/bgm.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 100));
        Object stream = engine("_onJniGetAudioEngineStream", "/game/bgm.mp3", 7);
        play(stream, 3, 100);
        // The prepared callback carries stream 7 and the 3000 ms duration as 3f seconds.
        assertEquals(args(7, true, true, 3f, 0, ""), last("nativeExecuteAudioEngineStreamPreparedCallback"));
        assertEquals(args(3, 3), last("nativeExecuteAudioEngineStreamCallback"));
        assertEquals(3f, (Float) engine("_onJniAudioEngineStreamFloatMethod", stream, "getDuration"), 0f);

        // Advancing past the 3000 ms end produces callback (3, 1) for audio id 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(args(3, 1), last("nativeExecuteAudioEngineStreamCallback"));
        engine("_onJniAudioEngineStreamVoidMethod", stream, "removeAudioEngineStream");
    }

    @Test
    public void anAudioStreamReportsAReadErrorAsFileError() throws Exception {
        // No preparation delay, and an IO error is scheduled 500 ms in, which the 600 ms of
        // playback reaches.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
        info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/game/bad.mp3"), info);
        play(engine("_onJniGetAudioEngineStream", "/game/bad.mp3", 8), 4, 600);
        // The error callback carries audio id 4, stream 8, code 10003 and the message.
        assertEquals(args(4, 8, 10003, "file error: read file error"),
                last("nativeExecuteAudioEngineStreamErrorCallback"));
    }

    @Test
    public void userInfoAnswersThroughTheHostsListenerOrFails() throws Exception {
        engine("_onJniGetUserInfo");
        // With no user-info listener, the request fails with status 1.
        assertEquals(args(1, "getUserInfo fail"), last("nativeOnGetUserInfo"));
        listener = new CocosGameHandle.GameUserInfoListener() {
            @Override
            public void queryUserInfo(CocosGameHandle.GameUserInfoHandle h) {
                // The JSON passed to success is what the engine receives, with status 0.
                h.success("{\"nickName\":\"ann\"}");
            }
        };
        handle.setGameUserInfoListener((CocosGameHandle.GameUserInfoListener) listener);
        engine("_onJniGetUserInfo");
        assertEquals(args(0, "{\"nickName\":\"ann\"}"), last("nativeOnGetUserInfo"));
    }

    /** A game API the host registers beside the app's. */
    public static class EchoApi {
        /**
         * Only annotated methods can be called as test.<name>; hidden has no annotation, so it is
         * neither reported nor callable.
         */
        @JavascriptApi
        public Object echo(Object data) {
            return "echo " + data;
        }

        public Object hidden(Object data) {
            return data;
        }
    }

    private void useCustomCommands() {
        // Only the activity, context and view are supplied; the video and ad callbacks do nothing.
        GameCustomCommand command = new GameCustomCommand(new ICocosContext() {
            @Override public Activity getActivity() { return host; }
            @Override public Context getContext() { return host; }
            @Override public View getView() { return handle.getGameView(); }
            @Override public void onVideoComplete() { }
            @Override public void onExitWhenVideoNotComplete() { }
            @Override public void onAdLoadResult(int result, int adStatus) { }
        });
        // Registered under the name test, so its methods are addressed as test.echo.
        command.addJavascriptObject(new EchoApi(), "test");
        // Kept in the field so that the handle's weak reference stays valid.
        listener = command;
        handle.setCustomCommandListener(command);
    }

    /** Sends command id as the engine does; its one answer: ok, message, pushed payload. */
    private static List<Object> command(int id, String... args) throws Exception {
        Bundle bundle = new Bundle();
        bundle.putInt("argc", args.length);
        for (int i = 0; i < args.length; i++) {
            // Digit-only arguments are typed as number; for example, "1" becomes a number, which
            // test.echo rejects.
            bundle.putString("type" + i, args[i].matches("\\d+") ? "number" : "string");
            bundle.putString(String.valueOf(i), args[i]);
        }
        engine("_onJniCallCustomCommand", id, bundle);
        List<List<Object>> answers = received("nativeOnCallCustomCommandComplete");
        // The answer count must equal id, so each test numbers its commands 1, 2, 3… in order, and
        // each command must answer exactly once.
        assertEquals(id, answers.size());
        List<Object> answer = answers.get(id - 1);
        // The answer's second element repeats the command id.
        assertEquals(id, answer.get(1));
        String pushed = ((Bundle) answer.get(0)).getString("0");
        // Returns ok (element 2), the message (element 3) and the payload from the JSON in the
        // pushed Bundle's "0" entry, or null if nothing was pushed.
        return args(answer.get(2), answer.get(3), pushed == null ? null : new JSONObject(pushed).opt("payload"));
    }

    @Test
    public void customCommandsAnswerHasNativeMethodAndCallTheApisSyncAndAsync() throws Exception {
        useCustomCommands();
        assertEquals(args(true, null, true),
                command(1, "hasNativeMethod", "{\"name\":\"splash.hideSplashView\",\"type\":\"asyn\"}"));
        assertEquals(args(true, null, false),
                command(2, "hasNativeMethod", "{\"name\":\"splash.hideSplashView\",\"type\":\"syn\"}"));
        // The name may also be nested under data.
        assertEquals(args(true, null, true), command(3, "hasNativeMethod", "{\"data\":{\"name\":\"test.echo\"}}"));
        assertEquals(args(true, null, false), command(4, "hasNativeMethod", "{\"name\":\"test.hidden\"}"));
        assertEquals(args(true, null, "echo hi"), command(5, "test.echo", "{\"data\":\"hi\"}"));
        // The app's async API answers once, through its completion.
        List<Object> async = command(6, "splash.hideSplashView", "{}");
        // Only ok and message are checked for the async command.
        assertEquals(args(true, null), async.subList(0, 2));
    }

    @Test
    public void customCommandsCheckTheirArguments() throws Exception {
        // Before any command listener is set, every command answers unsupport.
        assertEquals(args(false, "unsupport", null), command(1, "test.echo", "{}"));
        useCustomCommands();
        // A command with no arguments at all fails the count check.
        assertEquals(args(false, "cocos command called, but wrong number of arguments!", null), command(2));
        assertEquals(args(false, "cocos command called, but wrong type of arguments!", null),
                command(3, "test.echo", "1"));
        // Arguments that are not JSON, an unknown namespace and a method without the annotation
        // each fail.
        assertEquals(false, command(4, "test.echo", "not json").get(0));
        assertEquals(false, command(5, "nowhere.echo", "{}").get(0));
        assertEquals(false, command(6, "test.hidden", "{}").get(0));
    }
}
