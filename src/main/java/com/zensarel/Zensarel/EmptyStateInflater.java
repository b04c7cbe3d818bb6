/*
 * Builds an empty-state screen from one shared layout, picking its background color, image,
 * description and interaction text by a single type index. That index must line up with the order
 * of the two resource arrays here and of the two string arrays loaded from resources. The
 * interaction TextView of the latest inflation is kept in a static field, so
 * setInteractionListener must run after inflateEmptyState and only reaches that latest view.
 */
package com.zensarel.Zensarel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Utility class to inflate the different empty states available
 */
public class EmptyStateInflater{

    public static final String TAG = "EMPTY_STATE_INFLATER";

    /**
     * Each type is a position in BACKGROUND_COLORS, EMPTY_IMAGES and both string arrays, e.g.
     * PLANS_TYPE 2 picks R.color.plans and R.drawable.empty_plans; a value outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException at the background lookup, before any text is set.
     */
    public static final int MY_GROUPS_TYPE = 0;
    public static final int FRIEND_PICKER_TYPE = 1;
    public static final int PLANS_TYPE = 2;
    public static final int WHEN_IS_GOOD_TYPE = 3;
    public static final int FRIENDS_TYPE = 4;

    private static final int BACKGROUND_COLORS[] = {
            R.color.my_groups_color,
            R.color.friend_picker_color,
            R.color.plans,
            R.color.when_is_good,
            R.color.friends
    };

    private static final int EMPTY_IMAGES[] = {
        R.drawable.empty_my_groups,
        R.drawable.empty_friend_picker,
        R.drawable.empty_plans,
        R.drawable.empty_when_is_good,
        R.drawable.empty_friends
    };

    /**
     * Null until the first inflation, so calling setInteractionListener earlier throws
     * NullPointerException; each inflation replaces it.
     */
    public static TextView interactionTextView;

    public static void setInteractionListener(View.OnClickListener onClickListener) {
        interactionTextView.setOnClickListener(onClickListener);
    }

    public static View inflateEmptyState(LayoutInflater inflater, ViewGroup container, int empty_type) {

        // Inflate the empty state layout
        View rootView =  inflater.inflate(R.layout.fragment_empty_state, container, false);
        Context context = rootView.getContext();

        // Descriptive and interaction text both
        String[] DESCRIPTIVE_TEXT = context.getResources().getStringArray(R.array.empty_state_descriptions);
        String[] INTERACTION_TEXT = context.getResources().getStringArray(R.array.empty_state_interactions);

        RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(R.id.empty_background);
        relativeLayout.setBackgroundResource(BACKGROUND_COLORS[empty_type]);

        ImageView imageView = (ImageView) rootView.findViewById(R.id.empty_image);
        imageView.setImageResource(EMPTY_IMAGES[empty_type]);

        TextView descriptionTextView = (TextView) rootView.findViewById(R.id.empty_text);
        descriptionTextView.setText(DESCRIPTIVE_TEXT[empty_type]);

        interactionTextView = (TextView) rootView.findViewById(R.id.empty_interaction);
        interactionTextView.setText(INTERACTION_TEXT[empty_type]);
        interactionTextView.setTextColor(ZensarelActivity.TODAYS_DARKER_COLOR);

        return rootView;
    }
}
