/*
 * Makes a RecyclerView drop its adapter when it leaves the window. The constructors only forward
 * to RecyclerView, so it can be built in code or inflated from layout XML.
 */
package cloud.torviria.husseinamer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; passing true also removes and recycles the item views
        // on screen.
        swapAdapter(null, true);
    }
}
