/*
 * Checks that launching the app the way the phone does shows the stored conventions ordered by
 * start, not by the order they were stored. With the network switched off, it stores two
 * conventions and finds the launcher activity from the package manager's launch intent. It then
 * builds that activity and inspects the list adapter's items and a row view.
 */
package com.evlavik.contimer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.evlavik.contimer.convention.data.Convention;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** Started as the phone starts it: the manifest's launcher intent. */
    @Test
    public void launcherListsStoredConventionsInStartOrder() throws Exception {
        TestData.noNetwork();
        // Spring Con goes in first with the larger arguments, so Winter Con coming first at
        // position 0 shows the adapter sorts rather than keeping insertion order.
        TestData.storeConvention(2, "Spring Con", TestData.at(40, 9, 0), TestData.at(42, 18, 0));
        TestData.storeConvention(1, "Winter Con", TestData.at(10, 9, 0), TestData.at(11, 18, 0));

        Intent launch = TestData.context().getPackageManager().getLaunchIntentForPackage("com.evlavik.contimer");
        // Class.forName returns Class<?>, so the cast is unchecked; the launcher class comes only
        // from the manifest's launch intent, not from a named class.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        ListView list = (ListView) activity.findViewById(R.id.conventionList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Winter Con", ((Convention) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Spring Con", ((Convention) list.getAdapter().getItem(1)).getTitle());
        // Passing null as the convert view makes the adapter inflate a fresh row, so this checks
        // the row's layout binding as well as the adapter's data.
        TextView title = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.conventiontitle);
        assertEquals("Spring Con", title.getText().toString());
    }
}
