package cloud.torviria.husseinamer;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads values from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The resource id that the theme gives attr, or 0 when it gives none.
     */
    static int resolveAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references to the final value. When that value is a literal rather
        // than a resource, resourceId is 0 as well.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    static Context wrapTheme(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        try {
            // Gives 0 when the theme sets no primary text colour.
            return a.getColor(0, 0);
        } finally {
            // Recycled in finally, so the array is returned even when getColor throws.
            a.recycle();
        }
    }
}
