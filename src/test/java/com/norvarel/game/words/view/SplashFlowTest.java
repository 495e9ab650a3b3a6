/*
 * Drives a new user through the web game screen against one stub server shared by the class. Each
 * test logs a user in with UserSession, routes /game/start to a splash config and waits until the
 * app's init stores that start model. It then pauses Choreographer frames and only after that
 * opens WebViewActivity. From then on the clock moves only when a test calls idleFor, so the
 * splash's wait limit, minimum show time, skip delay and closing step, and the questionnaire that
 * follows, are checked at chosen clock points. Recorded requests pile up across tests, so each
 * test uses its own token and counts only the requests that carry it.
 */
package com.norvarel.game.words.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norvarel.framework.core.utils.JSONUtils;
import com.norvarel.game.words.GameApplication;
import com.norvarel.game.words.R;
import com.norvarel.game.words.UserSessionManager;
import com.norvarel.game.words.dialog.UserLabelDialog;
import com.norvarel.game.words.main.user_label.model.Answer;
import com.norvarel.game.words.main.user_label.model.Topic;
import com.norvarel.game.words.request.model.GameStartModel;
import com.norvarel.game.words.ui.WebViewActivity;
import com.norvarel.open.biz.account.UserModel;
import com.norvarel.open.qbase.account.UserSession;
import com.norvarel.qu.open.Const;
import com.norvarel.stub.server.GameServer;
import com.norvarel.stub.server.StubServer;
import com.norvarel.stub.server.UserLabelRoutes;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.stream.Collectors;

import static com.norvarel.game.words.AppCase.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A new user on the web game screen: the splash, then the questionnaire, then the teen check.
 * ADSplashView times itself with System.currentTimeMillis: instrumenting its package puts that on
 * Robolectric's clock, and paused animation frames keep the clock where the test moves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.norvarel.game.words.view")
public class SplashFlowTest {
    /**
     * Started once for the class; tests add or replace routes on it, and sent reads its request
     * log per token.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = GameServer.start();
        // the teen-mode switch comes with the flags the app fetches while it boots
        server.route("/v1/getFlags", r -> StubServer.json(
                "{\"code\":0,\"data\":{\"features\":{\"open_teen_protect\":{\"enable\":1}}}}"));
    }

    @AfterClass
    public static void stopServer() {
        // Stops the server shared by the tests once the class is done.
        server.stop();
    }

    /** Moves the clock on in frame-sized steps, so that animations keep up. */
    static void idleFor(long millis) {
        // Steps of 10 ms, the last one shortened so the total is exactly millis: idleFor(25) runs
        // 10, 10 and 5 ms, and zero or less runs nothing.
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, millis - t)));
        }
    }

    /** Logs the user in, fetches the start model with this splash config and opens the web game. */
    private static WebViewActivity openGame(String token, boolean teen, String adId, String config) throws Exception {
        // The token also forms the user id (t-ad gives u-t-ad), and teen becomes the teen_mode
        // field the last test relies on.
        UserSession.setUser(JSONUtils.toObj("{\"token\":\"" + token + "\",\"user_id\":\"u-" + token
                + "\",\"teen_mode\":" + teen + "}", UserModel.class));
        // config is spliced straight after splash_ad_id, so it must be empty or start with a
        // comma, as each caller's string does.
        server.route("/game/start", r -> StubServer.json("{\"code\":0,\"data\":{\"config\":{\"app_id\":\"g1\","
                + "\"splash_ad_id\":\"" + adId + "\"" + config + "}}}"));
        // The model must be stored before the activity is built, so the splash reads this test's
        // config and not the previous test's.
        awaitStartModel(adId);
        // Frames are paused after the model arrives and before the activity exists, so the
        // splash's animations advance only with idleFor from their first frame.
        ShadowChoreographer.setPaused(true);
        return open();
    }

    /** Starts the app's init, which fetches the start model, and waits for this answer, not one held before. */
    private static void awaitStartModel(String adId) throws Exception {
        // Kept to compare by identity: the wait ends only on a new model object whose splash_ad_id
        // matches, so a matching model left over from an earlier test does not count.
        GameStartModel before = UserSessionManager.getInstance().getStartModel();
        // Starts the init that fetches /game/start for the current user, after the caller has set
        // that route.
        GameApplication.getInstance().makeSureApplicationInit();
        idleUntil(15000, () -> {
            GameStartModel model = UserSessionManager.getInstance().getStartModel();
            return model != before && adId.equals(model.config.splashAdId);
        });
    }

    private static WebViewActivity open() {
        Intent intent = new Intent(GameApplication.getInstance(), WebViewActivity.class);
        intent.putExtra(Const.WEBVIEW_URL, "http://127.0.0.1:9/game");
        return Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
    }

    /**
     * Counts the requests the server has logged for path whose token parameter equals token; the
     * result is 0 when none match.
     */
    private static int sent(String path, String token) {
        int n = 0;
        for (StubServer.Request request : server.requests(path)) {
            n += token.equals(request.param("token")) ? 1 : 0;
        }
        return n;
    }

    private static UserLabelDialog questionnaire() throws Exception {
        // Polls until the newest dialog is the questionnaire, then moves the clock 20 ms in two
        // frame steps before asserting that it shows.
        idleUntil(15000, () -> ShadowDialog.getLatestDialog() instanceof UserLabelDialog);
        UserLabelDialog dialog = (UserLabelDialog) ShadowDialog.getLatestDialog();
        idleFor(20);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static View chip(RecyclerView list, int question, int option) {
        // findViewByPosition only finds rows that are laid out, so the question must be on screen;
        // option is the index of a chip inside that row's quest_answer group.
        return ((ViewGroup) list.getLayoutManager().findViewByPosition(question).findViewById(R.id.quest_answer)).getChildAt(option);
    }

    /**
     * Builds a question whose first option doubles as its title and whose answers carry the option
     * text as both subject and answer, so a chosen answer reads back as that text: topic(2, "1a",
     * "1b", "1c") yields the answers 1a, 1b and 1c.
     */
    private static Topic topic(int type, String... options) {
        Topic topic = new Topic();
        topic.type = type;
        topic.title = options[0];
        topic.answers = new ArrayList<>();
        for (String option : options) {
            Answer answer = new Answer();
            answer.subject = option;
            answer.answer = option;
            topic.answers.add(answer);
        }
        return topic;
    }

    /** The colour of a chip's frame as it draws it. */
    private static int frameColor(View chip) {
        // Draws the chip onto a bare Canvas and reads the paint of the last rounded rectangle the
        // shadow canvas recorded, so the frame must be the last rounded rectangle the chip draws.
        Canvas canvas = new Canvas();
        chip.draw(canvas);
        return shadowOf(canvas).getLastDrawnRoundRect().paint.getColor();
    }

    @Test
    public void adSplashCountsDownAndClosesByItselfThenAsksTheQuestions() throws Exception {
        // Timeline with this config: at 1500 ms the bar has grown and the first hint shows; at
        // 2700 the bar is wider and the second hint shows; at 3100, past the 3000 ms wait limit,
        // the close button appears; 1500 ms later, beyond the 1000 ms skip delay, the splash is
        // gone.
        WebViewActivity game = openGame("t-ad", false, "ad7",
                ",\"splash_max_wait_time\":3000,\"splash_min_show_time\":2000,\"splash_skip_delay\":1000");
        ADSplashView splash = game.findViewById(R.id.game_ad_splash);
        View close = splash.findViewById(R.id.ad_splash_close);
        View progress = splash.findViewById(R.id.ad_splash_progress);
        TextView hint = splash.findViewById(R.id.ad_splash_text);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The ad view's first child shows the ad id from the start model.
        assertEquals("广告 ad7", ((TextView) ((ViewGroup) splash.findViewById(R.id.ad_splash_view)).getChildAt(0))
                .getText().toString());

        idleFor(1500);
        int halfWay = progress.getLayoutParams().width;
        assertTrue(halfWay > 0);
        assertEquals("游戏正在努力加载...", hint.getText().toString());
        idleFor(1200);
        assertTrue(progress.getLayoutParams().width > halfWay);
        assertEquals("努力加载中，看看广告休息一会儿~", hint.getText().toString());
        assertEquals(View.GONE, close.getVisibility());

        idleFor(400); // past the wait limit: the skip button shows for the skip delay
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, splash.getVisibility());
        // No questions are requested while the splash still shows; they are asked only after it
        // finishes.
        assertEquals(0, sent(UserLabelRoutes.EXERCISE, "t-ad"));
        idleFor(1500);
        assertEquals(View.GONE, splash.getVisibility());
        questionnaire();
    }

    /** Waits (real time) until the questions were asked for count times by this user. */
    private static void awaitAsked(String token, int count) throws Exception {
        // Polls up to 500 times at 20 ms, then sleeps 200 ms more so that a late second request
        // would be logged before the exact count is checked.
        for (int i = 0; i < 500 && sent(UserLabelRoutes.EXERCISE, token) < count; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200);
        assertEquals(count, sent(UserLabelRoutes.EXERCISE, token));
    }

    @Test
    public void skipKeepsMinimumShowTimeAndCloseEndsSplashOnce() throws Exception {
        // The page's skip comes at 500 ms, inside the 2000 ms minimum: the close button stays
        // hidden at 1900, shows at 2100, and the splash stays until the button is clicked.
        WebViewActivity game = openGame("t-min", false, "ad8",
                ",\"splash_max_wait_time\":10000,\"splash_min_show_time\":2000,\"splash_skip_delay\":5000");
        ADSplashView splash = game.findViewById(R.id.game_ad_splash);
        View close = splash.findViewById(R.id.ad_splash_close);
        idleFor(500);
        game.hideSplashView(); // the page asks to skip before the minimum show time
        idleFor(1400);
        assertEquals(View.GONE, close.getVisibility());
        idleFor(200);
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The close click ends the splash within one 320 ms closing step, after which the
        // questions are requested.
        close.performClick();
        idleFor(320);
        assertEquals(View.GONE, splash.getVisibility());
        awaitAsked("t-min", 1);
        idleFor(5000); // the skip delay's own finish comes too: the questions are asked once
        awaitAsked("t-min", 1);
    }

    @Test
    public void closeDuringTheSkipDelayRunsTheFinishOnce() throws Exception {
        WebViewActivity game = openGame("t-once", false, "ad6",
                ",\"splash_max_wait_time\":1000,\"splash_min_show_time\":500,\"splash_skip_delay\":2000");
        // A splash of its own rather than the activity's, so that its finish callback can be
        // counted directly.
        ADSplashView splash = new ADSplashView(game);
        game.addContentView(splash, new ViewGroup.LayoutParams(100, 100));
        int[] finishes = {0};
        // Each finish increments the one-element array, which the lambda can change even though
        // the variable is effectively final.
        splash.start(() -> finishes[0]++);
        idleFor(1200); // past the wait limit: the skip button shows
        splash.findViewById(R.id.ad_splash_close).performClick();
        // 2500 ms more runs past the end of the 2000 ms skip delay begun at the 1000 ms wait
        // limit, so a second finish would have fired by now.
        idleFor(2500);
        assertEquals(1, finishes[0]);
    }

    @Test
    public void skipWithoutSkipDelayEndsSplashAtOnce() throws Exception {
        // Only a 1000 ms minimum show time and no skip delay: a skip at 1100 ms ends the splash
        // without the close button ever showing.
        WebViewActivity game = openGame("t-nodelay", false, "ad9", ",\"splash_min_show_time\":1000");
        ADSplashView splash = game.findViewById(R.id.game_ad_splash);
        idleFor(1100);
        game.hideSplashView();
        assertEquals(View.GONE, splash.findViewById(R.id.ad_splash_close).getVisibility());
        idleFor(320);
        assertEquals(View.GONE, splash.getVisibility());
        awaitAsked("t-nodelay", 1);
    }

    @Test
    public void startModelIsFetchedAgainAfterFailures() throws Exception {
        UserSession.setUser(JSONUtils.toObj("{\"token\":\"t-retry\",\"user_id\":\"u-retry\"}", UserModel.class));
        // Answers 500 while fewer than 3 requests with this token are logged. Asserting 3
        // afterwards means the count already includes the request being answered, so requests 1
        // and 2 fail and request 3 carries the model.
        server.route("/game/start", r -> sent("/game/start", "t-retry") < 3
                ? StubServer.json(500, "{\"code\":500,\"message\":\"busy\"}")
                : StubServer.json("{\"code\":0,\"data\":{\"config\":{\"splash_ad_id\":\"third\"}}}"));
        awaitStartModel("third");
        // Exactly three: no further request follows once the model arrives.
        assertEquals(3, sent("/game/start", "t-retry"));
    }

    @Test
    public void noAdEndsSplashAtOnceThenAnswersAreSent() throws Exception {
        // Ad id "0" with no extra config; the test expects no ad, so only the closing step runs
        // before the questions are asked.
        openGame("t-answer", false, "0", "");
        idleFor(320); // the splash's closing step only
        awaitAsked("t-answer", 1);

        UserLabelDialog dialog = questionnaire();
        RecyclerView list = dialog.findViewById(R.id.rv_question_area);
        TextView confirm = dialog.findViewById(R.id.btn_confirm);
        String[] titles = {"你的性别", "你的年龄", "你喜欢的游戏"};
        // All three questions fit on screen, so every row is laid out.
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.quest_name)).getText().toString());
        }
        // the other questions' chips take the colour of the sex answer
        chip(list, 1, 1).performClick();
        // The age chip is picked before the sex answer: the frame colour of both that picked age
        // chip and an unpicked chip of the third question follows the sex answer, and switching to
        // sex option 0 changes them to the other colour.
        chip(list, 0, 1).performClick();
        assertEquals(Color.rgb(0xF6, 0x5A, 0x8E), frameColor(chip(list, 1, 1)));
        assertEquals(Color.rgb(0xF6, 0x5A, 0x8E), frameColor(chip(list, 2, 0)));
        chip(list, 0, 0).performClick();
        assertEquals(Color.rgb(0x3A, 0x8E, 0xF6), frameColor(chip(list, 2, 0)));
        // changing an answer answers no other question
        assertFalse(confirm.isEnabled());
        // Confirm turns on only once every question has an answer; the sex and age answers alone
        // leave it off.
        chip(list, 2, 2).performClick();
        assertTrue(confirm.isEnabled());

        confirm.performClick();
        // a frame step each turn: the dialog closes only as the clock moves on
        idleUntil(15000, () -> { idleFor(10); return !dialog.isShowing(); });
        // The first answer request lists one object per question in order, each with the chosen
        // option's subject and its answer code.
        assertEquals("[{\"subject\":\"男\",\"answer\":\"1\"},{\"subject\":\"18-30岁\",\"answer\":\"age_2\"},"
                + "{\"subject\":\"养成\",\"answer\":\"like_3\"}]", server.requests(UserLabelRoutes.ANSWER).get(0).param("answers"));
        // the user is not in teen mode: the teen check shows nothing
        assertTrue(ShadowDialog.getLatestDialog() == dialog);

        open(); // the next game: the server knows the answers, so nothing is asked
        idleFor(320);
        awaitAsked("t-answer", 2);
        // Fifty rounds of a 20 ms real sleep and a 10 ms clock step give the background request,
        // and any dialog it would open, time to appear before the check that none did.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idleFor(10);
        }
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
    }

    @Test
    public void questionsBelowTheScreenCountAndEachIsAnsweredOnce() throws Exception {
        ArrayList<Topic> topics = new ArrayList<>();
        // Eight questions: a two-option sex question, then seven three-option ones, more than the
        // list shows at once.
        topics.add(topic(1, "1", "2"));
        for (int q = 1; q < 8; q++) {
            topics.add(topic(2, q + "a", q + "b", q + "c"));
        }
        UserLabelDialog dialog = new UserLabelDialog(Robolectric.buildActivity(Activity.class).setup().get(), "", topics);
        ArrayList<Answer> sent = new ArrayList<>();
        // Collects the answers handed to the confirm listener, in the order it passes them.
        dialog.setOnConfirmListener((code, answers) -> sent.addAll(answers));
        dialog.show();
        idleFor(20);
        RecyclerView list = dialog.findViewById(R.id.rv_question_area);
        TextView confirm = dialog.findViewById(R.id.btn_confirm);
        // The rows laid out now; the assert needs at least one question below them.
        int shown = list.getChildCount();
        assertTrue(shown < topics.size());
        chip(list, 0, 1).performClick();
        for (int q = 1; q < shown; q++) {
            // Question q picks option q % 3, so questions 1, 2 and 3 answer 1b, 2c and 3a,
            // matching the expected list.
            chip(list, q, q % 3).performClick();
        }
        assertFalse(confirm.isEnabled()); // the questions below are not answered yet
        // scrolling binds the holders again; the questions shown later take the sex answer's colour too
        for (int q = shown; q < topics.size(); q++) {
            // Scrolling lays the row out so that chip can find it, and binding it must bring the
            // sex answer's colour.
            list.scrollToPosition(q);
            idleFor(20);
            assertEquals(Color.rgb(0xF6, 0x5A, 0x8E), frameColor(chip(list, q, q % 3)));
            chip(list, q, q % 3).performClick();
        }
        assertTrue(confirm.isEnabled());
        confirm.performClick();
        // The sex question answered "2", then one answer per question in order, each sent once.
        assertEquals("[2, 1b, 2c, 3a, 4b, 5c, 6a, 7b]", sent.stream().map(a -> a.answer).collect(Collectors.toList()).toString());
    }

    @Test
    public void skipClosesQuestionnaireThenTeenCheckTellsTeenUser() throws Exception {
        // A teen user; the questionnaire still comes first, after a 320 ms step.
        openGame("t-skip", true, "", "");
        idleFor(320);
        UserLabelDialog dialog = questionnaire();
        // Skipping closes the questionnaire at once, without a clock step, and sends no answers.
        dialog.findViewById(R.id.tv_skip).performClick();
        assertFalse(dialog.isShowing());
        // The teen check follows: an AlertDialog showing the teen_mode_message string.
        Dialog teen = ShadowDialog.getLatestDialog();
        assertTrue(teen instanceof AlertDialog && teen.isShowing());
        assertEquals(GameApplication.getInstance().getString(R.string.teen_mode_message),
                shadowOf((AlertDialog) teen).getMessage().toString());
        assertEquals(0, sent(UserLabelRoutes.ANSWER, "t-skip"));
    }
}
