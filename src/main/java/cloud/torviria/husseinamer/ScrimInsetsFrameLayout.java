/*
 * Frame layout that paints its insetForeground drawable over the system-window inset strips after
 * the children are drawn. fitSystemWindows stores the insets and turns drawing on when a drawable
 * exists; until then draw paints nothing extra. Top and bottom strips span the full width, while
 * the left and right strips fill only the height between them, so corners are painted once.
 */
package cloud.torviria.husseinamer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

    private Drawable scrimDrawable;
    /**
     * Null until fitSystemWindows runs; draw skips the scrim while it is null.
     */
    private Rect systemInsets;
    /**
     * Reused for all four strips on every frame instead of allocating new rectangles.
     */
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs, defStyle);
    }

    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is the default style attribute; 0 for the two-argument constructor.
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.ScrimInsetsFrameLayout,
                defStyle,
                0);

        if (typedArray == null) {
            return;
        }

        scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        typedArray.recycle();
        // Drawing stays off until insets arrive in fitSystemWindows.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        int width = getWidth();
        int height = getHeight();

        if (systemInsets == null || scrimDrawable == null) {
            return;
        }

        int saveCount = canvas.save();
        // Shifting by the scroll offset keeps the strips at the visible edges when the content is
        // scrolled.
        canvas.translate(getScrollX(), getScrollY());

        // Draw top
        scrimBounds.set(0, 0, width, systemInsets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Draw bottom
        scrimBounds.set(0, height - systemInsets.bottom, width, height);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Draw left
        scrimBounds.set(0, systemInsets.top, systemInsets.left,
                height - systemInsets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Draw right
        scrimBounds.set(width - systemInsets.right, systemInsets.top, width,
                height - systemInsets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Undoes the translation so later drawing uses the normal coordinates.
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied because the caller's Rect is not kept.
        systemInsets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // super is not called, so the insets are not applied as padding, and returning true stops
        // them from being passed on.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (scrimDrawable != null) {
            // Lets the drawable request redraws of this view while attached; cleared on detach so
            // it holds no reference to a detached view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public interface OnInsetsCallback {}

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
