/*
 * Checks that HomeFragment, inside MainActivity, opens the right screens with the right extras.
 * The banner opens VirtualBoothActivity, and tiles in three recycler views open ScheduleActivity
 * or ShowInfosActivity. A tile is reached by scrolling its recycler, forcing a 1080x1920 layout so
 * its view holder exists, and clicking it. next then checks the started class and returns the
 * intent for the extra checks.
 */
package com.synovex.gyapp.fragment;

import static com.synovex.gyapp.AppTestSupport.fresh;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.synovex.gyapp.R;
import com.synovex.gyapp.activity.MainActivity;
import com.synovex.gyapp.activity.ScheduleActivity;
import com.synovex.gyapp.activity.ShowInfosActivity;
import com.synovex.gyapp.activity.VirtualBoothActivity;
import com.youth.banner.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void bannerAndGalleriesOpenTheirScreens() throws Exception {
        fresh();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted during setup before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        String[] titles = activity.getResources().getStringArray(R.array.banner_title_arr);

        Banner banner = activity.findViewById(R.id.banner);
        // The casts require child 0 of the Banner to be its ViewPager and child 1 its title view.
        ViewPager pager = (ViewPager) banner.getChildAt(0);
        assertEquals(titles.length, pager.getAdapter().getCount());
        // Moves to page 1 and then back to 0, so each title comes from a page change and not from
        // the start state.
        for (int i = 1; i >= 0; i--) {
            pager.setCurrentItem(i, false);
            assertEquals(titles[i], ((TextView) banner.getChildAt(1)).getText().toString());
        }
        // A real layout gives the pager's children positions. The child at left 0 is the page on
        // screen, and clicking it must start the booth activity.
        layout(activity);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == 0) {
                pager.getChildAt(i).performClick();
            }
        }
        Intent booth = next(activity, VirtualBoothActivity.class);
        // A default of -9 makes a missing extra fail the check instead of reading as 0.
        assertEquals(0, booth.getIntExtra("debug", -9));
        assertEquals(1, booth.getIntExtra("siteType", -9));

        click(activity, R.id.recycleview_1, 0);
        next(activity, ScheduleActivity.class);
        click(activity, R.id.recycleview_1, 1);
        Intent exhibit = next(activity, ShowInfosActivity.class);
        assertEquals(1, exhibit.getIntExtra("infosType", -9));
        assertEquals("国际展览中心", exhibit.getStringExtra("name"));
        assertEquals(R.mipmap.exhibit_pic_2, exhibit.getIntExtra("picId", -9));
        assertEquals(activity.getResources().getStringArray(R.array.exhibit_introduce_arr)[1],
                exhibit.getStringExtra("introduceTxt"));

        // Position 3 of recycleview_0 opens an airport page with picId -1, which means no picture.
        click(activity, R.id.recycleview_0, 3);
        Intent airport = next(activity, ShowInfosActivity.class);
        assertEquals(0, airport.getIntExtra("infosType", -9));
        assertEquals("自助值机", airport.getStringExtra("name"));
        assertEquals(-1, airport.getIntExtra("picId", -9));

        RecyclerView specialties = activity.findViewById(R.id.recycleview_3);
        // Read before the click, so this relies on an earlier layout pass having bound position 2.
        View tile = specialties.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("美食", ((TextView) tile.findViewById(R.id.tag_tv)).getText().toString());
        click(activity, R.id.recycleview_3, 2);
        Intent specialty = next(activity, ShowInfosActivity.class);
        assertEquals(1, specialty.getIntExtra("infosType", -9));
        assertEquals("黄粑", specialty.getStringExtra("name"));
        assertEquals(R.mipmap.goods_pic_3, specialty.getIntExtra("picId", -9));
        assertTrue(specialty.getStringExtra("introduceTxt").startsWith("黄粑"));
    }

    /**
     * Scroll, then lay out: findViewHolderForAdapterPosition only finds holders that are laid out,
     * and returns null for a position not yet bound.
     */
    private static void click(Activity activity, int recyclerId, int position) {
        RecyclerView recycler = activity.findViewById(recyclerId);
        recycler.scrollToPosition(position);
        layout(activity);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Measures and lays out the whole window at exactly 1080x1920, so children get real sizes and
     * positions.
     */
    private static void layout(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /**
     * getNextStartedActivity consumes the intent, so each call sees the next start. If nothing
     * started, the null intent makes getComponent throw.
     */
    private static Intent next(Activity activity, Class<?> type) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
