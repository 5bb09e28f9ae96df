/*
 * Launches the main activity as the home launcher would, with no programmer attached, and checks
 * the starting screen: a pager of five pages, five tabs, the shared status log created and the tab
 * tagged 0 shown as active.
 */
package net.solvolin.sweet_baked_pie.AVR_programmer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    @Test
    public void startsWithFivePagesAndStatusLog() {
        ActivityMain main = Bench.launch(null).get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(5, ((LinearLayout) main.findViewById(R.id.linearLayoutTabs)).getChildCount());
        assertNotNull(G.viewStat);
        assertTrue(main.findViewById(R.id.linearLayoutTabs).findViewWithTag(0).isActivated());
    }
}
