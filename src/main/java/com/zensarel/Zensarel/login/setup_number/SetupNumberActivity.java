/*
 * Hosts CollectNumberFragment and colors its screen with the day's color. onCreate adds the
 * fragment, stores today's colors in ZensarelActivity's static fields and applies them to the
 * status bar and toolbar.
 */
package com.zensarel.Zensarel.login.setup_number;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Window;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;

public class SetupNumberActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_number);

        // Added only on first creation; after a recreate the fragment manager restores the
        // existing fragment, so adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, CollectNumberFragment.newInstance())
                    .commit();
        }

        // Get a different color each day
        ZensarelActivity.TODAYS_COLOR = getResources().getColor(ZensarelApp.getTodaysColor());
        // These static fields are read elsewhere too; for example, MessageThreadAdapter's view
        // holders tint their unread bubble with TODAYS_DARKER_COLOR when built.
        ZensarelActivity.TODAYS_DARKER_COLOR = getResources().getColor(ZensarelApp.getTodaysDarkerColor());

        // Update the status bar color in Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            // finally change the color
            window.setStatusBarColor(ZensarelActivity.TODAYS_DARKER_COLOR);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Without the toolbar view, the getSupportActionBar calls below rely on an action bar
        // supplied by the theme.
        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
        }

        // Set up the toolbar colors in code
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ZensarelActivity.TODAYS_COLOR));
        this.getSupportActionBar().setTitle("");
    }

}
