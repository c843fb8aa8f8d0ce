/*
 * Checks that the launcher screen's episode list has an adapter once the activity is set up and
 * started services have run, and holds none after the list is removed from its parent view.
 */
package cloud.torviria.husseinamer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DetachingRecyclerViewTest {
    @Test
    public void episodeListDropsItsAdapterWhenDetached() {
        AndroidPart android = new AndroidPart();
        Podcast25764 podcast = Robolectric.buildActivity(Podcast25764.class).setup().get();
        // Runs any services the activity's start requested before the adapter is checked.
        android.runStartedServices();
        RecyclerView list = (RecyclerView) podcast.findViewById(R.id.episode_list);
        assertNotNull(list.getAdapter());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
    }
}
