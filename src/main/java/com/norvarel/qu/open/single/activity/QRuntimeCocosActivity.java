package com.norvarel.qu.open.single.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.norvarel.game.words.R;
import com.norvarel.qu.open.web.qruntime.webview.QWebView;

/**
 * The screen of a Cocos game: sets the content layout the subclass names and finds its parts, the
 * game-board web view, the layout holding the game, and the container the game view goes in.
 */
public abstract class QRuntimeCocosActivity extends AppCompatActivity {
    private QWebView mQWebView;
    private RelativeLayout mCocosGameViewLayout;
    private FrameLayout mCocosGameView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayoutId());
        mQWebView = (QWebView) findViewById(R.id.cocos_game_board);
        mCocosGameViewLayout = (RelativeLayout) findViewById(R.id.cocos_game_view_layout);
        mCocosGameView = (FrameLayout) findViewById(R.id.cocos_game_view);
    }

    protected abstract int getContentLayoutId();

    public QWebView getQWebView() {
        return mQWebView;
    }

    public RelativeLayout getCocosGameViewLayout() {
        return mCocosGameViewLayout;
    }

    public FrameLayout getCocosGameView() {
        return mCocosGameView;
    }
}
