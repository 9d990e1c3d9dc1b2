// Stand-in for the support library class, built on the platform classes android.view.MenuItem
// and android.graphics.drawable.RotateDrawable, because the served AARs lack the obfuscated
// members these sources call.
package android.support.v4.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.view.MenuItem;
import android.view.animation.LinearInterpolator;

import java.util.WeakHashMap;

/** Starts (b) and stops (a) a refresh spinner on a menu item by turning its icon. */
public class MenuItemCompat {

    private static final WeakHashMap<MenuItem, ObjectAnimator> SPINNING = new WeakHashMap<>();

    /** Stops the spinner and puts the still icon back. */
    public static void a(MenuItem item) {
        ObjectAnimator spin = SPINNING.remove(item);
        if (spin != null) {
            spin.cancel();
            item.setIcon(((RotateDrawable) spin.getTarget()).getDrawable());
        }
    }

    /** Starts the spinner: the item's icon turns until a(item). */
    public static void b(MenuItem item) {
        Drawable icon = item.getIcon();
        if (icon == null || SPINNING.containsKey(item)) {
            return;
        }
        RotateDrawable turning = new RotateDrawable();
        turning.setDrawable(icon);
        turning.setFromDegrees(0f);
        turning.setToDegrees(360f);
        item.setIcon(turning);
        ObjectAnimator spin = ObjectAnimator.ofInt(turning, "level", 0, 10000);
        spin.setDuration(1000);
        spin.setRepeatCount(ValueAnimator.INFINITE);
        spin.setInterpolator(new LinearInterpolator());
        spin.start();
        SPINNING.put(item, spin);
    }
}
