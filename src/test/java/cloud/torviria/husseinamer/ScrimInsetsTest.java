/*
 * Checks that ScrimInsetsFrameLayout, ScrimInsetsLinearLayout and ScrimInsetsRelativeLayout, built
 * with a red insetForeground, paint red only in the strips covered by the window insets. The
 * interior must stay transparent, which is checked on each layout inside a 100x100 window.
 */
package cloud.torviria.husseinamer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScrimInsetsTest {
    @Test
    public void insetForegroundPaintsOnlyTheInsetStrips() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#FFFF0000").build();
        View[] layouts = {new ScrimInsetsFrameLayout(activity, attrs),
                new ScrimInsetsLinearLayout(activity, attrs),
                new ScrimInsetsRelativeLayout(activity, attrs)};
        for (View layout : layouts) {
            FrameLayout window = new FrameLayout(activity);
            window.addView(layout);
            // Insets of left 10, top 20, right 30 and bottom 40 on a 100x100 view give the strips
            // x<10, y<20, x>=70 and y>=60. The uncovered interior is x 10..69, y 20..59.
            window.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
            window.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            window.layout(0, 0, 100, 100);
            // A new ARGB_8888 bitmap starts with every pixel 0, so any pixel left unpainted reads
            // 0.
            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            // One point is sampled inside each strip: top (50,10), bottom (50,70), left (5,50) and
            // right (80,50).
            assertEquals(Color.RED, bitmap.getPixel(50, 10));
            assertEquals(Color.RED, bitmap.getPixel(50, 70));
            assertEquals(Color.RED, bitmap.getPixel(5, 50));
            assertEquals(Color.RED, bitmap.getPixel(80, 50));
            // The centre and two points just inside the top-left and bottom-right corners of the
            // interior must stay 0.
            assertEquals(0, bitmap.getPixel(50, 50));
            assertEquals(0, bitmap.getPixel(15, 25));
            assertEquals(0, bitmap.getPixel(65, 55));
        }
    }
}
