package cloud.torviria.husseinamer;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Decode images as ARGB_8888 for full colour quality at the cost of memory.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
