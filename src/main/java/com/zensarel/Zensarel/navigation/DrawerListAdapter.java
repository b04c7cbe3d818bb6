/*
 * Builds the navigation drawer's rows, choosing one of three layouts by position. Row 0 shows the
 * signed-in user's name and profile picture from the stored Me record, and row 5 holds the hidden
 * switch. Every other row shows the label and optional icon at the same index of the two parallel
 * lists passed in. Changes to the switch go to the owning ZensarelActivity, and then the whole
 * list is redrawn so the switch re-reads the stored state.
 */
package com.zensarel.Zensarel.navigation;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.Schedule;
import com.zensarel.imageloader.ImageLoader;

import java.util.ArrayList;

public class DrawerListAdapter extends ArrayAdapter<String> {
    private Context context;
    /**
     * Set from Schedule.amIHidden() each time row 5 is built and used only to give the switch its
     * starting state.
     */
    private boolean hidden = false;
    private ArrayList<String> textValues;
    /**
     * Parallel to textValues and read at the same position, so it must be at least as long as the
     * labels list for every plain row.
     */
    private ArrayList<Integer> listIcons;
    private ZensarelActivity zensarelActivity;

    public DrawerListAdapter(Context context, ArrayList<String> textValues, ArrayList<Integer> listIcons, ZensarelActivity zensarelActivity) {
        super(context, R.layout.drawer_list_item, textValues);
        this.context = context;
        this.textValues = textValues;
        this.listIcons = listIcons;
        this.zensarelActivity = zensarelActivity;
    }

    /**
     * Each call inflates a new row and ignores convertView, so the position alone decides which of
     * the three layouts is used.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View rowView;
        if(position == 0) { // my profile
            rowView = inflater.inflate(R.layout.drawer_profile_list_item, parent, false);
            rowView.setBackgroundColor(ZensarelActivity.TODAYS_COLOR);

            // executeSingle returns null when no Me row is stored; the check below then leaves the
            // profile layout's defaults in place.
            Me me = new Select().from(Me.class).executeSingle();

            if(me != null && me.user != null) {
                TextView text = (TextView) rowView.findViewById(R.id.name_text);
                text.setText(me.user.first_name + " " + me.user.last_name);
                ImageView image = (ImageView) rowView.findViewById(R.id.item_image);
                ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(me.user.facebook_id), image, true, false);

                ImageView imageView = (ImageView) rowView.findViewById(R.id.background_image);
                // SRC_ATOP tints only the image's non-transparent pixels with today's darker
                // colour, and the 0.9 alpha lets a little of the image show through.
                imageView.setColorFilter(ZensarelActivity.TODAYS_DARKER_COLOR, PorterDuff.Mode.SRC_ATOP);
                imageView.setAlpha(0.9F);
            }
        } else if (position == 5) { //hidden switch
            rowView = inflater.inflate(R.layout.drawer_hide_me, parent, false);
            Switch switchInput = (Switch) rowView.findViewById(R.id.hidden_switch);
            ViewMethods.styleSwitchPreLollipop(switchInput, context);

            // This is read again on every rebuild of row 5, so after notifyDataSetChanged the
            // switch shows whatever state the activity stored, not just what was tapped.
            hidden = Schedule.amIHidden(); // initial state

            switchInput.setChecked(hidden);
            switchInput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    zensarelActivity.onHiddenSwitchInteraction(isChecked);
                    // Redraws all rows, which rebuilds row 5 and re-reads amIHidden.
                    notifyDataSetChanged();
                }
            });
        } else {
            rowView = inflater.inflate(R.layout.drawer_list_item, parent, false);

            TextView text = (TextView) rowView.findViewById(R.id.item_text);
            text.setText(textValues.get(position));
            ImageView image = (ImageView) rowView.findViewById(R.id.item_image);
            // A null icon entry leaves whatever image the row layout declares.
            if(listIcons.get(position) != null) {
                image.setImageResource(listIcons.get(position));
            }
        }

        return rowView;
    }
}
