package com.facebook.adx.commons;

import android.content.Context;
import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class Convert {
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int dpToPx(Context context, int dps) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest. For example, 10 dp at density 2.75 gives 27.5 + 0.5 = 28
        // px.
        return (int) (dps * scale + 0.5f);
    }

    /**
     * Generate a value suitable for use in {@link View#setId(int)}.
     * This value will not collide with ID values generated at build time by
     * aapt for R.id.
     *
     * @return a generated ID value
     */
    public static int createIdView() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // The CAS loop retries when another thread takes the same value, so each caller gets a
            // unique id.
            for (; ; ) {
                final AtomicInteger atomicInt = sNextGeneratedId;
                final int result = atomicInt.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (atomicInt.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }

    }
}
