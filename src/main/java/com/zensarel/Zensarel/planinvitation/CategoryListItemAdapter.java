/*
 * Supplies the category preset rows for a RecyclerView. Each preset name from the
 * category_preset_items string array is paired with the drawable at the same index. Each holder's
 * image button is wired once, when the holder is made, and forwards to the holder's mListener.
 * Every bind replaces mListener, so a recycled holder reports the category it now shows. The
 * report goes to the current PlanInvitationFragment, and only when one exists.
 */
package com.zensarel.Zensarel.planinvitation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.utils.ViewMethods;

public class CategoryListItemAdapter extends RecyclerView.Adapter<CategoryListItemAdapter.CategoryItemViewHolder> {
    private int rowLayout;
    private Context mContext;
    /**
     * Static and overwritten by every constructor call, so all instances share the most recently
     * loaded names; getItemCount sizes the list from it.
     */
    public static String[] CATEGORY_PRESETS;
    /**
     * Indexed by the same position as CATEGORY_PRESETS; with seven drawables, a string array
     * longer than seven makes onBindViewHolder throw ArrayIndexOutOfBoundsException.
     */
    private int[] CATEGORY_PRESET_ICONS =  {R.drawable.category_hang_out, R.drawable.category_eat, R.drawable.category_study,
            R.drawable.category_get_coffee, R.drawable.category_party, R.drawable.category_workout, R.drawable.category_custom};

    public static class CategoryItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout relativeLayout;
        public ImageButton imageButton;
        public TextView textView;
        public CategoryItemClicks mListener;

        public CategoryItemViewHolder(View v, Context context) {
            super(v);
            relativeLayout = (RelativeLayout) v.findViewById(R.id.clickable_region);
            imageButton = (ImageButton) v.findViewById(R.id.category_preset_icon);
            ViewMethods.colorFloatingActionButton(imageButton, context);

            // The click goes through the mListener field at click time, so the field must be set
            // by onBindViewHolder before the button is tapped.
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onClickItem(v);
                }
            });
            textView = (TextView) v.findViewById(R.id.category_preset_text);
        }

        public interface CategoryItemClicks {
            public void onClickItem(View v);
        }
    }

    public CategoryListItemAdapter(int rowLayout, Context context) {
        this.rowLayout = rowLayout;
        this.mContext = context;
        // Assigns the shared static array through this instance.
        this.CATEGORY_PRESETS = context.getResources().getStringArray(R.array.category_preset_items);
    }

    @Override
    public CategoryItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new CategoryItemViewHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(rowLayout, viewGroup, false), mContext);
    }

    @Override
    public void onBindViewHolder(CategoryItemViewHolder holder, final int i) {
        holder.textView.setText(CATEGORY_PRESETS[i]);
        holder.imageButton.setImageResource(CATEGORY_PRESET_ICONS[i]);
        // The final position i is captured here, so the callback reports the preset bound at this
        // moment, e.g. a tap after binding position 1 reports CATEGORY_PRESETS[1].
        holder.mListener = new CategoryItemViewHolder.CategoryItemClicks() {
            public void onClickItem(View v) {
                if(PlanInvitationFragment.planInvitationFragment != null) {
                    PlanInvitationFragment.planInvitationFragment.categorySelected(CATEGORY_PRESETS[i]);
                }
            }
        };
    }

    @Override
    public int getItemCount() {
        // Returns 0 while no array is loaded rather than failing.
        return this.CATEGORY_PRESETS == null ? 0 : this.CATEGORY_PRESETS.length;
    }

}
