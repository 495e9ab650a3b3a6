package com.norvarel.qu.open.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.norvarel.game.words.R;

/**
 * Shown over a page that failed to load; its refresh button goes to the listener.
 */
public class GameErrorView extends FrameLayout {

    public interface ErrorClickListener {
        void onRefreshClick();
    }

    private ErrorClickListener listener;

    public GameErrorView(Context context) {
        this(context, null);
    }

    public GameErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameErrorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.q_game_error_view, this, true);
        // Taps on the error page do not reach the page below it.
        setClickable(true);
        findViewById(R.id.q_error_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onRefreshClick();
                }
            }
        });
    }

    public void setListener(ErrorClickListener listener) {
        this.listener = listener;
    }
}
