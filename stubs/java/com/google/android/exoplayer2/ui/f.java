// Stand-in for ExoPlayer 2.9's obfuscated PlayerView ui.f: a FrameLayout, inflated from the layouts,
// that holds the resize mode; it draws no video.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.aj;

public class f extends FrameLayout {
    /** 0 fit, 1 fixed width, 2 fixed height, 3 fill, 4 zoom. */
    private int resizeMode;

    public f(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignores the player, which PlayerView would attach to its video surface and controller.
     */
    public void setPlayer(aj player) {
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
        requestLayout();
    }

    public void setUseController(boolean useController) {
    }
}
