package cloud.torviria.husseinamer;

import android.content.Context;

/**
 * Titles of the app's screens, in the order of the activity_000_classes array.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * The title of the screen at index, or "" when the index is outside the array.
     */
    static String getTitle(Context context, int index) {
        // The array is read on every call, so the result follows the resources of the current
        // configuration.
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return (index >= 0 && index < titles.length) ? titles[index] : "";
    }
}
