package com.renlavio.android.mobile.bebar.fragment;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.renlavio.android.mobile.bebar.R;
import com.renlavio.android.mobile.bebar.RealTabs;
import com.renlavio.android.mobile.bebar.TestBackend;
import com.renlavio.android.mobile.bebar.activity.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.renlavio.android.mobile.bebar.StartApp.fragment;
import static com.renlavio.android.mobile.bebar.StartApp.launch;
import static com.renlavio.android.mobile.bebar.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J7: the publications feed of the home screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabs.Host.class, RealTabs.Spec.class})
public class HomePopularFragmentTest {

    private HomeActivity home;
    private View feed;

    @After
    public void tearDown() {
        TestBackend.stop();
    }

    /** Group name and text of each shown publication. */
    private List<String> shown() {
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.recyclerFeed);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View c = list.getChildAt(i);
            if (c.findViewById(R.id.tvGroupName) != null)
                out.add(((TextView) c.findViewById(R.id.tvGroupName)).getText() + ": " + ((TextView) c.findViewById(R.id.tvText)).getText());
        }
        return out;
    }

    private TabHost openFeed() throws Exception {
        home = (HomeActivity) launch();
        feed = fragment(home, HomePopularFragment.class).getView();
        until(() -> home.findViewById(R.id.homePager).getVisibility() == View.VISIBLE);
        fragment(home, HomeWelcomeFragment.class).getView().findViewById(R.id.publicationsBtn).performClick();
        until(() -> ((ViewPager) home.findViewById(R.id.homePager)).getCurrentItem() == 2 && !shown().isEmpty());
        return (TabHost) feed.findViewById(R.id.tabHost);
    }

    @Test
    public void showsMyFeedHotAndFresh() throws Exception {
        TestBackend.signIn(1);
        TabHost tabs = openFeed();
        assertEquals(0, tabs.getCurrentTab());
        List<String> mine = Arrays.asList("Jazz Lovers", "Film Club", "Street Photo", "Tech Talk");
        for (String pub : shown()) assertTrue(pub, mine.contains(pub.substring(0, pub.indexOf(':'))));

        tabs.getTabWidget().getChildTabViewAt(1).performClick();
        until(() -> shown().contains("Mountain Trails: Sunrise at the pass"));
        assertEquals("Jazz Lovers: Saturday jam session, who's in?", shown().get(0));

        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        until(() -> shown().contains("Sunday Football: Match day"));
        assertEquals("Tech Talk: Friday mood", shown().get(0));
    }

    @Test
    public void withoutGroupsMyFeedAndPublishingAreHidden() throws Exception {
        TestBackend.signIn(8);
        TestBackend.server.store().table("followers").values().removeIf(f -> f.optLong("user") == 8);
        home = (HomeActivity) launch();
        feed = fragment(home, HomePopularFragment.class).getView();
        TabHost tabs = (TabHost) feed.findViewById(R.id.tabHost);
        until(() -> tabs.getCurrentTab() == 1 && !shown().isEmpty());
        assertEquals(View.GONE, tabs.getTabWidget().getChildAt(0).getVisibility());
        assertEquals(View.INVISIBLE, feed.findViewById(R.id.ibContent).getVisibility());
    }
}
