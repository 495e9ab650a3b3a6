/*
 * Shows an in-game log console: a transparent WebView that loads vConsole.html and starts parked
 * one screen height below view, plus a button at the bottom right that slides it in and out.
 * flushLogs() pulls log entries from native code and runs each one as a script in the page.
 * Entries that arrive before the page has loaded are buffered. While the panel is shown, a layout
 * listener shrinks it when the visible window area is much smaller than the root view.
 */
package com.cocos.game;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatButton;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public final class VConsolePanel {

    WebView webView;
    AppCompatButton toggleButton;
    Runnable onPageLoaded;
    boolean panelVisible = false;
    /**
     * Full physical screen height in pixels; used as the off-screen translation and as the
     * animation scale.
     */
    int screenHeight = -1;
    /**
     * -1 ensures the first layout pass while the panel is visible always works out a height. After
     * that it holds the last height applied to the panel.
     */
    int lastVisibleHeight = -1;
    private RelativeLayout.LayoutParams buttonParams;
    RelativeLayout.LayoutParams webViewParams;
    boolean pageLoaded = false;
    /**
     * Log scripts held until onPageFinished sets pageLoaded.
     */
    private List<String> pendingLogs = new ArrayList<>();

    void flushLogs() {
        // Buffered entries are run first, so logs keep their order ahead of the ones fetched
        // below.
        if(pageLoaded && pendingLogs.size() > 0)
        {
            for(int i =0; i < pendingLogs.size(); i += 1)
                evaluateScript(pendingLogs.get(i));

            pendingLogs.clear();
        }

        String[] logs = VConsole.nativeGetLogs();

        if(logs != null && logs.length > 0) {
            if (!pageLoaded) {
                for (String log : logs) {
                    pendingLogs.add(log);
                }
            } else {
                for (String log : logs) {
                    evaluateScript(log);
                }
            }
        }
    }

    private void evaluateScript(String script) {
        // Before KitKat the script runs through a javascript: URL; later versions use
        // evaluateJavascript with no result callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.loadUrl("javascript:" + script);
        } else {
            webView.evaluateJavascript(script, null);
        }
    }

    public VConsolePanel(Context context) {
        Display display = ((WindowManager) Cocos2dxActivity.e().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        // Real metrics from API 17 include the system bars, so the parked panel sits fully below
        // the screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            display.getRealMetrics(dm);
        else
            display.getMetrics(dm);

        screenHeight = dm.heightPixels;

        webView = new WebView(Cocos2dxActivity.e());
        Cocos2dxActivity activity = Cocos2dxHelper.getCocos2dxActivity();
        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        activity.a(webView, viewParams);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setBackgroundColor(0x00FFFFFF);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                pageLoaded = true;
                flushLogs();

                if(onPageLoaded != null)
                    onPageLoaded.run();
            }
        });
        // Starts one screen height down, which is hidden, matching the 1.0 end of the toggle
        // animation.
        webView.setTranslationY(screenHeight);
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(panelVisible)
                {
                    Rect r = new Rect();
                    webView.getRootView().getWindowVisibleDisplayFrame(r);
                    int visibleHeight = r.bottom - r.top;

                    if (visibleHeight != lastVisibleHeight) {
                        int rootViewHeight = webView.getRootView().getHeight();
                        int heightDiff = rootViewHeight - visibleHeight;

                        // A gap over a quarter of the root height is treated as covering the
                        // screen. With a root of 2000 and a visible height of 1200, the gap is
                        // 800, above 500, so the panel becomes 1200; a visible height of 1900
                        // keeps it at 2000.
                        if (heightDiff > rootViewHeight / 4) {
                            webViewParams.height = rootViewHeight - heightDiff;
                        } else {
                            webViewParams.height = rootViewHeight;
                        }

                        webView.requestLayout();
                        lastVisibleHeight = webViewParams.height;
                    }

                    if(screenHeight == lastVisibleHeight)
                        org.cocos2dx.lib.k.a();
                }
            }
        });
        // The layout listener above reads this field. Only layout passes run after this line can
        // use it, and it is the same params object that the listener changes.
        webViewParams = (RelativeLayout.LayoutParams)webView.getLayoutParams();
        toggleButton = new AppCompatButton(Cocos2dxActivity.e());
        toggleButton.setTextColor(Color.WHITE);
        toggleButton.setText("vConsole");

        try {
            String coreDirPath = GameHandle.getInstance().coreDirPath;

            // Without a core directory the page comes from the app's bundled assets. Any exception
            // here, for example from GameHandle, is only printed, and the page is not loaded.
            if(coreDirPath == null)
                webView.loadUrl("file:///android_asset/vConsole.html");
            else
                webView.loadUrl("file:///" + coreDirPath + "/assets/vConsole.html");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // setBackground needs API 16. From Lollipop the drawable is loaded with a fresh theme from
        // AppResources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            AppResources appResources = AppResources.instance;
            int identifier = appResources.resources.getIdentifier("runtime_console_btn_bg", "drawable", appResources.packageName);
            Drawable drawable;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Resources resources = appResources.resources;
                drawable = resources.getDrawable(identifier, resources.newTheme());
            } else {
                drawable = appResources.resources.getDrawable(identifier);
            }

            toggleButton.setBackground(drawable);
        }

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panelVisible = !panelVisible;
                webView.bringToFront();
                toggleButton.bringToFront();

                // Showing animates from 1 to 0 and hiding from 0 to 1, scaled by screenHeight.
                // With a height of 2000, the halfway point of showing puts the panel at 1000 px.
                ValueAnimator anim = ValueAnimator.ofFloat(0.0f, 1.0f);

                if(panelVisible)
                    anim = ValueAnimator.ofFloat(1.0f, 0.0f);

                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {         @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float animTransY = (float)(valueAnimator.getAnimatedValue());

                        animTransY *= screenHeight;

                        webView.setTranslationY(animTransY);
                        webView.requestLayout();
                    }
                });
                anim.start();
            }
        });
        float density = context.getResources().getDisplayMetrics().density;
        // 13 dp by 6 dp of padding; at a density of 3 that is 39 by 18 pixels, and the same values
        // are used as the margins below.
        int horizontalPadding = (int) (13.0f * density);
        int verticalPadding = (int) (6.0f * density);

        toggleButton.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        buttonParams.bottomMargin = verticalPadding;
        buttonParams.rightMargin = horizontalPadding;
        activity.a(toggleButton, buttonParams);
    }
}
