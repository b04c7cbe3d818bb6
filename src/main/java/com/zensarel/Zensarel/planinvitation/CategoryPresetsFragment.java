/*
 * Shows the category presets as an overlay list whose bottom edge is pinned to the host activity's
 * maximum layout height. Tapping the backdrop or the list's container calls the activity's Back
 * handling, and each preset's own button goes through CategoryListItemAdapter. The static
 * CATEGORY_PRESETS_OPEN flag is raised in onCreate and onStart and cleared in onStop. onStop also
 * resets the compose button on the shared PlanInvitationFragment. On attach, the fragment sets a
 * blocking flag on the host activity.
 */
package com.zensarel.Zensarel.planinvitation;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;

public class CategoryPresetsFragment extends Fragment {
    public static final int CATEGORY_LIST_ITEM_HEIGHT_DP = 56;
    /**
     * Static and zero until the first onCreateView computes it from the 56 dp row height.
     */
    public static int CATEGORY_LIST_ITEM_HEIGHT_PX;
    private Context context;
    private RecyclerView categoryListRecyclerView;
    /**
     * True from onCreate or onStart until onStop. Other code can use it to see whether the overlay
     * is showing.
     */
    public static boolean CATEGORY_PRESETS_OPEN = false;
    private LinearLayout categoriesLinearLayout;
    public static CategoryPresetsFragment newInstance() {
        CategoryPresetsFragment fragment = new CategoryPresetsFragment();
        return fragment;
    }
    private RelativeLayout parentRelativeLayout;

    /**
     * Shared by the backdrop and the list container, so tapping outside any preset button acts
     * like pressing Back.
     */
    private View.OnClickListener parentListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getActivity().onBackPressed();
        }
    };

    public CategoryPresetsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        CATEGORY_PRESETS_OPEN = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_category_presets, container, false);
        context = v.getContext();

        // The needed height is the pixel height of one row times the number of presets. For
        // example, 112 px rows and 7 presets need 784 px; with a maximum of 1000 px, the code
        // below sets a top margin of 216 px.
        CATEGORY_LIST_ITEM_HEIGHT_PX = ZensarelApp.convertToPx(CATEGORY_LIST_ITEM_HEIGHT_DP, context);
        // The inflated view's context must be a ZensarelActivity.
        int max_height = ((ZensarelActivity) context).getMaxLayoutHeight();
        int height_needed = CATEGORY_LIST_ITEM_HEIGHT_PX * getResources().getStringArray(R.array.category_preset_items).length;

        parentRelativeLayout = (RelativeLayout) v.findViewById(R.id.category_list_parent_layout);
        parentRelativeLayout.setOnClickListener(parentListener);
        categoriesLinearLayout = (LinearLayout) v.findViewById(R.id.categories);
        categoriesLinearLayout.setOnClickListener(parentListener);
        // When the list needs as much space as is available or more, no margin is set and the
        // layout's own params are kept.
        if(height_needed < max_height) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) categoriesLinearLayout.getLayoutParams();
            layoutParams.topMargin = max_height - height_needed;
            categoriesLinearLayout.setLayoutParams(layoutParams);
        }

        categoryListRecyclerView = (RecyclerView) categoriesLinearLayout.findViewById(R.id.category_list);
        categoryListRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        categoryListRecyclerView.setItemAnimator(new DefaultItemAnimator());
        categoryListRecyclerView.setAdapter(new CategoryListItemAdapter(R.layout.plan_category_item, context));

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        // Before onCreate runs, this sets the host's block_hide_bottom_categories flag; the cast
        // requires the host to be a ZensarelActivity.
        super.onAttach(activity);
        ((ZensarelActivity) activity).block_hide_bottom_categories = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shown again after the app comes back from the background.
        CATEGORY_PRESETS_OPEN = true;
    }

    public void onStop() {
        super.onStop();
        CATEGORY_PRESETS_OPEN = false;
        // Unlike the adapter's null check, this requires
        // PlanInvitationFragment.planInvitationFragment to be non-null whenever this fragment
        // stops.
        PlanInvitationFragment.planInvitationFragment.resetComposeButton();
    }

}
