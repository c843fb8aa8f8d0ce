/*
 * Asserts nothing. Its results are the lines printed to standard output and a PNG under target,
 * and a missing view or a failed write shows up as an exception.
 */
package cloud.torviria.husseinamer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start (README): runs the launcher as Android would, prints what the podcast screen
 * shows, opens the first episode, prints its details and saves a screenshot of it.
 * Run with: build-tools/test.sh -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AndroidPart android = new AndroidPart();
        android.bindable(AudioCacheService.class, "org.example.audioapp.AudioCache.action.START");
        android.bindable(AudioService.class, null);

        Podcast25764 podcast = Robolectric.buildActivity(Podcast25764.class).setup().get();
        android.runStartedServices();
        RecyclerView list = (RecyclerView) podcast.findViewById(R.id.episode_list);
        System.out.println("== " + podcast.getSupportActionBar().getTitle());
        // Prints only the rows the RecyclerView has laid out as child views.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i)).getText());
        }

        list.getChildAt(0).performClick();
        Intent open = shadowOf(podcast).getNextStartedActivity();
        Podcast25764_Episode episode = Robolectric.buildActivity(Podcast25764_Episode.class, open)
                .setup().get();
        android.runStartedServices();
        System.out.println("== " + text(episode, R.id.title_text) + " (" + text(episode, R.id.track_text) + ")");
        System.out.println("  " + text(episode, R.id.description_text));

        // The decor view covers the whole window, including the action bar. Its laid-out width and
        // height must be non-zero, or createBitmap throws IllegalArgumentException.
        View screen = episode.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the JVM working directory. FileOutputStream throws
        // FileNotFoundException if the target directory does not exist there.
        try (FileOutputStream out = new FileOutputStream("target/start-screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screenshot.png");
    }

    private static CharSequence text(Podcast25764_Episode episode, int id) {
        return ((TextView) episode.findViewById(id)).getText();
    }
}
