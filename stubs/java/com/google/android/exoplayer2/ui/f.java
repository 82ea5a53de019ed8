// Stand-in for ExoPlayer 2.9's obfuscated PlayerView ui.f: a FrameLayout, inflated from the layouts,
// that holds the player, the resize mode and whether the controller is used; it draws no video.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.aj;

public class f extends FrameLayout {
    private aj player;
    /** 0 fit, 1 fixed width, 2 fixed height, 3 fill, 4 zoom. */
    private int resizeMode;
    private boolean useController = true;

    public f(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(aj player) {
        this.player = player;
    }

    public void setResizeMode(int resizeMode) {
        this.resizeMode = resizeMode;
        requestLayout();
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }
}
