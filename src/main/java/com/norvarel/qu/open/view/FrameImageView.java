/*
 * An ImageView that adds nothing of its own; its three constructors only pass their arguments to
 * the matching ImageView constructors.
 */
package com.norvarel.qu.open.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The logo image of the floating game menu.
 */
public class FrameImageView extends ImageView {

    public FrameImageView(Context context) {
        super(context);
    }

    public FrameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
