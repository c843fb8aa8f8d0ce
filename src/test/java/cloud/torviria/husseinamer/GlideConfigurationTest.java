/*
 * Checks that the app manifest declares exactly one Glide module, of type GlideConfiguration, and
 * that with it Glide decodes a JPEG into an ARGB_8888 bitmap. The test encodes a blank 8x8 bitmap
 * as JPEG and asks Glide to decode those bytes with no disk caching. It then polls until the
 * target has received the result and checks the bitmap's pixel format.
 */
package cloud.torviria.husseinamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {
    @Test
    public void manifestModuleMakesGlideDecodeJpegAsArgb8888() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<GlideModule> modules = new ManifestParser(context).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A one-element array lets the anonymous target hand the bitmap back, because a local
        // variable captured by an inner class must be effectively final.
        final Bitmap[] decoded = new Bitmap[1];
        // With DiskCacheStrategy.NONE the bytes are neither written to nor read from the disk
        // cache.
        Glide.with(context).load(jpeg.toByteArray()).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<Bitmap>(8, 8) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> a) {
                        decoded[0] = bitmap;
                    }
                });
        // Waits at most 10 seconds, checking every 20 ms. If the deadline passes with no bitmap,
        // decoded[0] stays null and the final check throws NullPointerException instead of failing
        // an assertion.
        for (long end = System.currentTimeMillis() + 10000;
                decoded[0] == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            AndroidPart.idle();
        }
        // JPEG carries no alpha, and Glide's default for such images is RGB_565, so getting
        // ARGB_8888 shows that the module's format setting took effect.
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
