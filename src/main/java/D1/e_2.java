package D1;

import android.view.View;

import java.util.Collections;

/** API 29 helper for the gesture exclusion rects of a view. */
public final class e_2 {
    private e_2() {
    }

    /** Clears the view's system gesture exclusion rects: the empty list replaces any set before. */
    public static void p(View view) {
        view.setSystemGestureExclusionRects(Collections.emptyList());
    }
}
