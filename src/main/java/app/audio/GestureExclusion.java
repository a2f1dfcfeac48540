package app.audio;

import android.view.View;

import java.util.Collections;

/** API 29 helper for the gesture exclusion rects of a view. */
public final class GestureExclusion {
    private GestureExclusion() {
    }

    /** Clears the view's system gesture exclusion rects: the empty list replaces any set before. */
    public static void clear(View view) {
        view.setSystemGestureExclusionRects(Collections.emptyList());
    }
}
