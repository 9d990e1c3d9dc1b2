/*
 * A LinearLayout that, on its first draw, records the hardware canvas's maximum bitmap width and
 * height into the static TextureLimits fields for other code to read, then turns its own drawing
 * back off.
 */
package com.velrovan.nikitalagurohani;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false); // mandatory, otherwise onDraw() not called
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWillNotDraw(false); // mandatory, otherwise onDraw() not called
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The limits are stored only when the canvas is hardware accelerated on ICE_CREAM_SANDWICH
        // or later. Software canvases leave the stored values untouched.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
        }
        // the limits only need to be read once
        setWillNotDraw(true);
    }
}
