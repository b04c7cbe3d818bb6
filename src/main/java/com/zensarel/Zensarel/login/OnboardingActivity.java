/*
 * Runs onboarding as a six-page swipe sequence: an intro page, four tutorial pages, then the login
 * page. A CirclePageIndicator tracks the pager and is recoloured when the selected page changes,
 * one colour for page 0 and another for the rest. The back button is disabled.
 * TutorialPageFragment builds each tutorial page from a 0–3 index into parallel resource arrays.
 */
package com.zensarel.Zensarel.login;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.viewpagerindicator.CirclePageIndicator;

public class OnboardingActivity extends ActionBarActivity {

    /**
     * The adapter that provides the fragments for each onboarding page.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;
    /**
     * Shows the page dots, bound to mViewPager in onCreate.
     */
    CirclePageIndicator circlePageIndicator;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        // Create the adapter that will return a fragment for each onboarding page.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // The pager gets its adapter before the indicator is bound, since the indicator reads the
        // page count from it.
        mViewPager.setAdapter(mSectionsPagerAdapter);

        circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circles);
        circlePageIndicator.setViewPager(mViewPager);

        // Page 0 is shown first and onPageSelected is not called for it, so its colours are set
        // here.
        circlePageIndicator.setStrokeColor(getResources().getColor(R.color.asbestos));
        circlePageIndicator.setFillColor(getResources().getColor(R.color.asbestos));

        // The listener goes on the indicator, which forwards pager events; one set on the pager
        // directly would replace the indicator's own listener.
        circlePageIndicator.setOnPageChangeListener(onPageChangeListener);

        // setStatusBarColor exists only from API 21 (Lollipop), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            this.getWindow().setStatusBarColor(getResources().getColor(R.color.onboard_background));
    }

    //Pager adapter with 6 pages: the first page, four tutorial pages and the login page.
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int position)
        {
            // Pages 1 to 4 map to tutorial indexes 0 to 3 (page 3 gives newInstance(2)), page 5
            // gives the login page, and page 0 gives the intro.
            if (position < 5 && position > 0) {
                // Return a TutorialPageFragment (defined as a static inner class below).
                return TutorialPageFragment.newInstance(position - 1);
            } else if (position == 5)
                return new LoginFragment();
            else
                return new FirstPageFragment();
        }

        @Override
        public int getCount()
        {
            // Must match the mapping in getItem: one intro page, four tutorial pages and one login
            // page.
            return 6;
        }
    }

    /**
     * Left empty without calling super, so Back neither finishes the activity nor goes back a
     * page.
     */
    @Override
    public void onBackPressed()
    {

    }

    ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Page 0 uses asbestos dots; every later page uses bright white.
            if (position == 0) {
                // first page
                circlePageIndicator.setStrokeColor(getResources().getColor(R.color.asbestos));
                circlePageIndicator.setFillColor(getResources().getColor(R.color.asbestos));
            } else {
                // all other pages
                circlePageIndicator.setStrokeColor(getResources().getColor(R.color.bright_white));
                circlePageIndicator.setFillColor(    getResources().getColor(R.color.bright_white));
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * A tutorial fragment.
     */
    public static class TutorialPageFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";
        /**
         * Static, and reloaded from resources on every onCreateView. Indexed by section_number
         * like the arrays below.
         */
        private static String[] TUTORIAL_DESCRIPTIONS;
        /**
         * This array and the two below each hold four entries, one per tutorial page, indexed by
         * section_number 0–3.
         */
        private static int[] TUTORIAL_COLORS = {
                R.color.saturday,
                R.color.wednesday,
                R.color.sunday,
                R.color.monday
        };

        private static int[] TUTORIAL_IMAGES = {
                R.drawable.onboard_icon_1,
                R.drawable.onboard_icon_2,
                R.drawable.onboard_icon_3,
                R.drawable.onboard_icon_4
        };

        private static int[] TUTORIAL_CARD_IMAGES = {
                R.drawable.onboard_card_1,
                R.drawable.onboard_card_2,
                R.drawable.onboard_card_3,
                R.drawable.onboard_card_4
        };

        private int section_number;

        public TutorialPageFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static TutorialPageFragment newInstance(int sectionNumber) {
            TutorialPageFragment fragment = new TutorialPageFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // Read in onAttach so section_number is set before onCreateView. It relies on
            // arguments set by newInstance, as getArguments() would otherwise be null.
            section_number = getArguments().getInt(ARG_SECTION_NUMBER);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_onboarding, container, false);

            // Arrays etc
            TUTORIAL_DESCRIPTIONS = getResources().getStringArray(R.array.tutorial_descriptions);

            TextView descriptionView = (TextView) rootView.findViewById(R.id.tutorial_description);
            // An index beyond the string array's length would throw
            // ArrayIndexOutOfBoundsException.
            descriptionView.setText(TUTORIAL_DESCRIPTIONS[section_number]);

            RelativeLayout cardBackground = (RelativeLayout) rootView.findViewById(R.id.tutorial_bottom_card);
            cardBackground.setBackgroundColor(getResources().getColor(TUTORIAL_COLORS[section_number]));

            ImageView cardIcon = (ImageView) rootView.findViewById(R.id.tutorial_icon_image_view);
            cardIcon.setImageDrawable(getResources().getDrawable(TUTORIAL_IMAGES[section_number]));


            ImageView cardImageView = (ImageView) rootView.findViewById(R.id.tutorial_image_view);
            // The card drawable is cast to BitmapDrawable, so each card resource must be a bitmap.
            // Its corners are rounded with a radius of 10 converted to pixels for this screen.
            cardImageView.setImageBitmap(ViewMethods.getRoundedCornerBitmap(
                    ((BitmapDrawable) getResources().getDrawable(TUTORIAL_CARD_IMAGES[section_number])).getBitmap(),
                    ZensarelApp.convertToPx(10, getActivity())));

            return rootView;
        }
    }
}
