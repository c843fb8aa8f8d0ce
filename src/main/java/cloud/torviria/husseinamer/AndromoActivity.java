package cloud.torviria.husseinamer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the subclass's layout, makes the layout's toolbar the action
 * bar and, when the screen has a parent, shows Up, which goes back to that parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Calls setContentView(int) with the screen's layout.
     */
    protected abstract void setContentView();

    /**
     * When false, no toolbar is looked up, Up is never shown and onToolbarSwatchReady is not
     * called.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * When true, getParentClassNamesArray must return at least one name, because Up reads its
     * first element.
     */
    protected abstract boolean isParentReachable();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Class names of the parent screens, relative to the package. Up goes to the first one.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Called once the toolbar is set. This app has no header image to take a swatch from, so both
     * colors are always -1.
     */
    protected void onToolbarSwatchReady(int darkColor, int accentColor) {
    }

    /**
     * The ad hook. No ad is loaded here; subclasses load theirs after calling super.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the toolbar lookup, because findViewById needs the layout already set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps the action bar the theme gives, which may be
            // none.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }

            ActionBar actionBar = getSupportActionBar();
            // A screen can return true here without having parents; only this flag decides whether
            // Up shows.
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // Called even when the layout has no toolbar.
            onToolbarSwatchReady(-1, -1);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * show is whether the menu the subclass inflated should be shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
        // The menu shows only when both the base result and show are true.
        return super.onCreateOptionsMenu(menu) && show;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up starts the first parent screen, clearing the screens above it, and closes this one.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String[] parents = getParentClassNamesArray();
            Intent intent = new Intent();
            // The class name is relative to the package, so "Main" gives the package name plus
            // ".Main".
            intent.setClassName(this, getPackageName() + "." + parents[0]);
            // Any screens above an existing instance of the parent in the task are closed.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs after super, on every stop of every screen built on this class.
        AdLoader.onActivityStopped(this);
    }

    /**
     * Tells whether a screen shows Up.
     */
    public static class NavigationHelper {
        public NavigationHelper() {
        }

        /**
         * True when the activity is one of the app's screens with a parent screen to go to. The
         * app only uses the "material" navigation style, where that alone decides it.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            // navigationStyle is not read; only the parents decide.
            return parents != null && parents.length > 0;
        }
    }
}
