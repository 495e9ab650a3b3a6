/*
 * Base activity that wires a presenter to its screen and handles shared window chores. On creation
 * it logs the concrete class name, gets a presenter from the subclass hook, attaches this activity
 * as the presenter's view and starts it, and only then calls setupViews. The presenter is detached
 * in onDestroy. On resume and pause the activity is passed to b.a and b.b. It also offers a
 * status-bar tint helper and sends permission results to PermissionManager.
 */
package com.norvarel.game.words.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.norvarel.game.words.listeners.BasePresenter;
import com.norvarel.game.words.listeners.BaseView;
import com.norvarel.platform.log.Logger;
import com.norvarel.qu.open.utlis.PermissionManager;
import com.norvarel.qu.open.utlis.SystemBarTintManager;
import com.ss.android.common.applog.b;

public abstract class BaseActivity<P extends BasePresenter> extends AppCompatActivity implements BaseView {
    /**
     * The tag is this class's fully qualified name with "created" appended, so every subclass logs
     * under one tag and gives its own class name as the message.
     */
    private static final String createdLogTag=BaseActivity.class.getName()+"created";
    private P presenter;

    private SystemBarTintManager systemBarTintManager;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(createdLogTag,getClass().getName());
        // The presenter is built before setupViews, so subclasses may call getBasePresenter() from
        // inside setupViews.
        initPresenter();
        setupViews();
    }

    /**
     * Returns null when createPresenter returned null, as DeepLinkActivity and DemoActivity do.
     */
    public P getBasePresenter(){
        return presenter;
    }

    private void initPresenter() {
        presenter = createPresenter();
        // A null presenter is allowed: it is then neither attached nor started, and onDestroy
        // skips the detach.
        if (presenter != null) {
            presenter.attachView(this);
            presenter.start();
        }
    }

    protected abstract P createPresenter();

    protected abstract void setupViews();

    @Override protected void onResume() {
        super.onResume();
        b.a(this);
    }

    @Override protected void onPause() {
        super.onPause();
        b.b(this);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    /**
     * downFiveColorId is used below API 23 and upFiveColorId from API 23 on. Any exception is
     * swallowed, so a failure leaves the bar partly set up instead of crashing. DemoActivity, for
     * example, passes colorSystemBarBg, q_white_ff and false, which gives white tint and dark
     * status text on API 23 and above.
     */
    public void initSystemBar(Activity activity, int downFiveColorId,int upFiveColorId,boolean lightStatus) {
        try {
            // FLAG_TRANSLUCENT_STATUS exists only from KitKat, API 19, so older devices skip it
            // and get just the tint view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                setTranslucentStatus(activity, true);
            }
            // Each call replaces the stored manager with a new one for the given activity.
            systemBarTintManager = new SystemBarTintManager(activity);
            systemBarTintManager.setStatusBarTintEnabled(true);

            /**
             * 6.0 以上 可以设置状态栏的颜色和title文字颜色
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                systemBarTintManager.setStatusBarTintResource(upFiveColorId);//通知栏所需颜色
                if(lightStatus){
                    // lightStatus true leaves out SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, so the status
                    // icons and text stay light.
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);//设置title文字是白色
                }else{
                    // Adding SYSTEM_UI_FLAG_LIGHT_STATUS_BAR makes the status icons and text dark,
                    // for light tint colours.
                    activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);//设置title文字是黑色
                }
            }else{
                systemBarTintManager.setStatusBarTintResource(downFiveColorId);
            }

        } catch (Exception e) {

        }
    }

    /**
     * Sets or clears the translucent-status bit in the window's layout flags. The other bits are
     * kept by OR and AND-NOT. setAttributes must be called to write the changed params back, or
     * nothing takes effect.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static void setTranslucentStatus(Activity activity, boolean on) {
        try {
            Window win = activity.getWindow();
            WindowManager.LayoutParams winParams = win.getAttributes();
            final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if (on) {
                winParams.flags |= bits;
            } else {
                winParams.flags &= ~bits;
            }
            win.setAttributes(winParams);
        } catch (Exception e) {

        }
    }

    /**
     * 权限请求回调
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Super runs first, and then PermissionManager gets the same request code and arrays to
        // deliver the outcome.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionManager.handleResult(this, requestCode, permissions, grantResults);
    }
}
