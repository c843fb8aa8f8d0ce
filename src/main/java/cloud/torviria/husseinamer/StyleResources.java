package cloud.torviria.husseinamer;

/**
 * The styleables that the app's custom views read.
 */
final class StyleResources {
    private StyleResources() {
    }

    static final class StyleableAttrs {
        /**
         * insetForeground, shared by the three ScrimInsets layouts.
         */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableAttrs() {
        }
    }
}
