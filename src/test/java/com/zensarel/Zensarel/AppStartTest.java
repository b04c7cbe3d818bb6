/*
 * Two Robolectric tests check what the app shows first. A fresh start hands off to onboarding,
 * which has a six-page pager with a circle indicator and tutorial text on its pages. A signed-in
 * start opens the main activity, where the home button opens the start-side drawer and the
 * messages action opens the end-side drawer.
 */
package com.zensarel.Zensarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;
import com.zensarel.Zensarel.login.OnboardingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

public class AppStartTest extends AppHarness {

    @Test
    public void freshInstallShowsOnboardingPager() {
        launch();
        // Whatever launch started is rebuilt as a fully set-up onboarding activity, so the pager
        // and its fragments exist before they are looked up.
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class,
                nextStarted(OnboardingActivity.class)).setup().get();
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());
        assertNotNull((CirclePageIndicator) onboarding.findViewById(R.id.circles));

        // Jumps to page 1 without smooth scrolling, then idles the main looper so the pager
        // attaches that page's fragment before the lookup below.
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        String[] tutorials = onboarding.getResources().getStringArray(R.array.tutorial_descriptions);
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this finds the fragment for page 1.
        TextView description = (TextView) onboarding.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":1").getView()
                .findViewById(R.id.tutorial_description);
        // Page 1 shows the first description, so the array index runs one behind the page
        // position.
        assertEquals(tutorials[0], description.getText().toString());
    }

    @Test
    public void signedInUserStartsOnMainScreenWithBothDrawers() {
        ZensarelActivity main = signInAndLaunch().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
        DrawerLayout drawers = (DrawerLayout) main.findViewById(R.id.drawer_layout);

        // A simulated toolbar home tap; animate lets the drawer finish opening before isDrawerOpen
        // is read.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        animate(main);
        assertTrue(drawers.isDrawerOpen(GravityCompat.START));
        ListView rows = (ListView) main.findViewById(R.id.navigation_drawer);
        assertEquals(6, rows.getAdapter().getCount());

        // The start drawer is closed first, so the last two checks show that the messages action
        // opens only the end drawer.
        drawers.closeDrawer(GravityCompat.START);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_open_messages));
        animate(main);
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        assertFalse(drawers.isDrawerOpen(GravityCompat.START));
    }
}
