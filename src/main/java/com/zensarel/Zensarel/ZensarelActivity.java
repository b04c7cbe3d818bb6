/*
 * Hosts the app's main screen after sign-in: onCreate reads the single Me row and either sends a
 * signed-out user to onboarding or loads the push registration id, the image loader and today's
 * color pair, then opens any thread or plan named in the launching intent. Drawer selections
 * replace the fragment in the container, clearing the back stack and a stack of toolbar titles
 * that fragments push and pop as they attach and detach. Each resume starts server refreshes whose
 * callbacks chain onward: plans lead to message threads and the thread list, and friends lead to
 * groups. A priority broadcast receiver, registered in onResume and unregistered in onPause,
 * consumes message pushes for whichever thread messageThreadOpened last recorded. showBottomView,
 * hideBottomView, expandFullBottomView and contractFullBottomView animate the heights of the
 * container and the bottom panel, sharing two open flags that decide which of them may run.
 */
package com.zensarel.Zensarel;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.calendar.CalendarActivity;
import com.zensarel.Zensarel.contacts.PhoneContactsManager;
import com.zensarel.Zensarel.findatime.FindATimeFragment;
import com.zensarel.Zensarel.friendpicker.FriendPickerFragment;
import com.zensarel.Zensarel.friendpicker.friendslist.FriendsListFragment;
import com.zensarel.Zensarel.login.OnboardingActivity;
import com.zensarel.Zensarel.messages.Message;
import com.zensarel.Zensarel.messages.MessageThreadAdapter;
import com.zensarel.Zensarel.messages.MessageThreadFragment;
import com.zensarel.Zensarel.messages.MessageThreadManager;
import com.zensarel.Zensarel.messages.MessagesFragment;
import com.zensarel.Zensarel.navigation.NavigationDrawerFragment;
import com.zensarel.Zensarel.plans.PlansFragment;
import com.zensarel.Zensarel.plans.PlansListAdapter;
import com.zensarel.Zensarel.profile.ProfileFragment;
import com.zensarel.Zensarel.timepicker.TimePickerFragment;
import com.zensarel.Zensarel.utils.SearchQueryInterface;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.Invitee;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.activeandroid_db.MyGroup;
import com.zensarel.activeandroid_db.Plan;
import com.zensarel.activeandroid_db.PlanMessageThread;
import com.zensarel.activeandroid_db.Schedule;
import com.zensarel.async_http.DWSAccounts;
import com.zensarel.async_http.DWSFriends;
import com.zensarel.async_http.DWSFriendsInterface;
import com.zensarel.async_http.DWSGroups;
import com.zensarel.async_http.DWSGroupsInterface;
import com.zensarel.async_http.DWSMessages;
import com.zensarel.async_http.DWSMessagesInterface;
import com.zensarel.async_http.DWSPlans;
import com.zensarel.async_http.DWSPlansInterface;
import com.zensarel.imageloader.ImageLoader;
import com.facebook.Session;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;

import java.io.IOException;
import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides navigation, the activity is the callback target for the friend, plan, message and group
 * requests it starts and for the profile's hidden switch. Most callbacks only log;
 * onFinishUpdateFriends and onFinishGetPlans start the next fetch, and onFinishGetMessageThreads
 * pushes the result into the thread list.
 */
public class ZensarelActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks, DWSFriendsInterface,
        DWSPlansInterface, DWSMessagesInterface, DWSGroupsInterface,
        ProfileFragment.OnHiddenSwitchInterface {

    /* Start private variables */
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    public NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Panel under the container whose height animates between 0 and 100 dp, or up to the whole
     * space below the toolbar, with a top margin between 0 and -28 dp.
     */
    private FrameLayout bottomLayout;
    /**
     * Set by showBottomView and cleared by hideBottomView; the show and hide animations run only
     * on a change of this flag, so repeated calls do not restart them.
     */
    private boolean bottom_view_open = false;
    /**
     * True while the bottom panel fills all the space below the toolbar. hideBottomView reads it
     * to start from full height, and both hideBottomView and contractFullBottomView clear it.
     */
    public boolean full_bottom_view_open = false;
    /**
     * While this or the categories flag is set, onBackPressed refreshes the friend picker adapters
     * instead of hiding the bottom panel. Drawer selections and
     * selectPlansFragmentWithStartingPlanId clear it, and so does a back press made while the
     * categories flag is clear.
     */
    public boolean block_hide_bottom = false;
    /**
     * Gives one extra back press of protection. With both flags set, the first back press clears
     * only this flag, the second clears block_hide_bottom, and the third hides the panel.
     */
    public boolean block_hide_bottom_categories = false;
    /**
     * Parent of the container and the bottom panel. Its height minus the toolbar's is the space
     * the animations divide between those two.
     */
    private RelativeLayout mainLayout;
    /**
     * Holds the fragment chosen from the drawer; every fragment replace in this class targets
     * R.id.container.
     */
    private FrameLayout container;
    private RelativeLayout behindToolbarLayout;
    /**
     * Registration state for push messages. regId is loaded from preferences in onCreate, and an
     * empty value makes onResume register again in the background.
     */
    private GoogleCloudMessaging gcm;
    private String regId;
    private String SENDER_ID;

    /**
     * Set by messageThreadOpened and cleared by messageThreadClosed. The receiver reads these
     * fields to decide whether a push belongs to the thread on screen.
     */
    private boolean on_message_thread;
    private MessagesFragment openMessages;
    private PlanMessageThread openPlanThread;
    private IndividualMessageThread openIndividualThread;

    /**
     * Search bar views under the toolbar. startSearch wires them to a caller's query interface,
     * and the done button's click handler unwires them again.
     */
    private EditText searchTextField;
    private TextView searchDoneButton;
    /**
     * Only the instance made for drawer position 0 is stored here, so onHiddenSwitchInteraction
     * can keep its switch in step with a change made elsewhere.
     */
    private ProfileFragment profileFragment;
    /**
     * Holds one entry per setToolbarTitle call, and the top entry is the title on display. A
     * drawer selection other than position 4 empties it, along with the fragment back stack it
     * mirrors.
     */
    private Stack<String> stackedTitles = new Stack<>();
    /* End of private variables */

    /* Start public variables */
    public MessageThreadFragment messageThreadFragment;
    public Toolbar toolbar;
    /**
     * Static, so every screen reads the same pair. When the user is hidden it is dark grey with
     * asbestos as the darker shade; otherwise it comes from ZensarelApp.
     */
    public static int TODAYS_COLOR;
    public static int TODAYS_DARKER_COLOR;
    /* End of public variables */

    /* Start private context variables */
    private Me me;
    /**
     * The application context set in onCreate. It is used for requests, preferences, location and
     * the receiver, so it does not hold on to this activity.
     */
    private Context context;
    /* End of private context variables */

    /* Start logging helper variables */
    public static final String TAG="ZENSAREL_ACTIVITY";
    /* End logging helper variables */

    final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Runs only between onResume and onPause. If the push names the thread recorded as open,
        // it refreshes the visible messages, vibrates for 500 ms and aborts the ordered broadcast
        // so lower-priority receivers do not handle it. Pushes for any other thread pass through.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Recieved notification while app is open");
            Bundle extras = intent.getExtras();
            // 0 is the default when the extra is absent, so a push without a thread id is ignored
            // here.
            long thread_id = extras.getLong("acme-thread_id", 0);
            if(thread_id != 0) {

                boolean is_plan_thread = extras.getBoolean("is_plan_thread");
                // The flag decides which id is compared. For example, a plan push with id 42
                // matches only while the open plan thread's plan has plan_id 42, and an individual
                // push matches an open individual thread's thread_id.
                if (messageThreadIsOpen(is_plan_thread, thread_id)) {
                    if(openMessages == null || !openMessages.isVisible()) {
                        Log.e(TAG, "Got message notification that it thinks is open but it isnt");
                    } else {
                        openMessages.refreshMessagesCurrent(context);

                        //Vibrate on received message to let user know they have received a message
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(500);
                    }
                    // This is reached whenever the ids match, even if the fragment is not visible,
                    // so the push is consumed in both cases.
                    abortBroadcast();
                }
            }
        }
    };

    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zensarel);

        behindToolbarLayout = (RelativeLayout) findViewById(R.id.behind_toolbar_layout);
        searchTextField = (EditText) findViewById(R.id.search_text_field);
        searchDoneButton = (TextView) findViewById(R.id.search_done_button);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        //Use the toolbar as the ActionBar
        if(toolbar != null) {
            setSupportActionBar(toolbar);
        }
        toolbar.setTitleTextColor(getResources().getColor(R.color.bright_white));

        context = getApplicationContext();

        // Both fragments are declared in the layout rather than added by a transaction. setUp
        // binds the navigation drawer to drawer_layout and reports selections back through this
        // activity's callbacks.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);

        messageThreadFragment = (MessageThreadFragment)
                getFragmentManager().findFragmentById(R.id.messages_fragment);

        // Set up the drawer.
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        container = (FrameLayout) mainLayout.findViewById(R.id.container);
        bottomLayout = (FrameLayout) mainLayout.findViewById(R.id.bottom_view);
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), this);

        // executeSingle yields one Me row or null. onPause and onResume repeat the same null
        // check, so a signed-out user never reaches the receiver or the server calls.
        me = (Me) new Select().from(Me.class).executeSingle();

        // Onboarding is started without finishing this activity, which remains with none of the
        // signed-in setup below.
        if(me == null || me.user == null){
            Intent goToOnboarding = new Intent(getApplicationContext(), OnboardingActivity.class);
            goToOnboarding.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToOnboarding);
        } else {
            gcm = GoogleCloudMessaging.getInstance(context);
            SENDER_ID = getString(R.string.sender_id);
            regId = getRegistrationId(context);

            // A new loader bound to this activity replaces the app-wide static one and its cache
            // is cleared, on every creation including rotation.
            ZensarelApp.imageLoader = new ImageLoader(this);
            ZensarelApp.imageLoader.clearCache();

            // Hidden users get the fixed grey pair and skip the forced location update; visible
            // users get the pair ZensarelApp gives for today.
            if(Schedule.amIHidden()) {
                TODAYS_COLOR = getResources().getColor(R.color.dark_grey);
                TODAYS_DARKER_COLOR = getResources().getColor(R.color.asbestos);
            } else {
                TODAYS_COLOR = getResources().getColor(ZensarelApp.getTodaysColor());
                TODAYS_DARKER_COLOR = getResources().getColor(ZensarelApp.getTodaysDarkerColor());
                LocationLibrary.forceLocationUpdate(context);
            }

            // Runs last, after the colors are set, because opening a thread or plan detail builds
            // views that may read them.
            handleNotificationExtras();
        }
    }

    /**
     * Priority 2 orders this receiver among receivers of the same ordered broadcast, so it can
     * abort the broadcast before lower-priority ones handle it.
     */
    private void setupReceiver() {
        IntentFilter filter = new IntentFilter("com.zensarel.zensarel.GOT_MESSAGE_PUSH");
        filter.setPriority(2);
        registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        // The same condition as onResume, so unregisterReceiver is paired with the registration
        // made there.
        if(!(me == null || me.user == null)){
            unregisterReceiver(mBroadcastReceiver);
        }
        super.onPause();
    }

    /**
     * Handles two independent extras from a notification: a thread id opens that message thread,
     * and a plan id opens that plan's detail page. Each extra is removed once read so that
     * recreating the activity does not repeat the navigation.
     */
    private void handleNotificationExtras() {
        Bundle extras = getIntent().getExtras();
        if(extras == null) {
            Log.i(TAG, "No extras found");
        } else {
            long thread_id = extras.getLong("acme-thread_id", 0);
            if(thread_id != 0) {
                // Erase the extra so that it does not get rerun whenever
                // the activity is reloaded (by screen rotate, etc...)
                getIntent().removeExtra("acme-thread_id");

                boolean is_plan_thread = extras.getBoolean("is_plan_thread");
                // For plan threads the id is the server plan_id. The plan row is looked up first,
                // and then its thread by the row's local id, since the thread table references the
                // plan row rather than the server id.
                if(is_plan_thread) {
                    Plan plan = new Select()
                            .from(Plan.class)
                            .where("plan_id = ?", thread_id)
                            .executeSingle();
                    if(plan == null) {
                        Log.e(TAG, "Plan from message notification is null: " + thread_id);
                        // Returning here also skips the plan id extra below and leaves the
                        // is_plan_thread extra in the intent.
                        return;
                    }
                    PlanMessageThread planMessageThread = new Select()
                            .from(PlanMessageThread.class)
                            .where("plan = ?", plan.getId())
                            .executeSingle();

                    if(planMessageThread != null) {
                        MessageThreadAdapter.pushPlanThread(planMessageThread, this, this);
                    } else {
                        Log.e(TAG, "Plan message thread is null from notification from plan_id: " + thread_id);
                    }
                } else {
                    IndividualMessageThread individualMessageThread = new Select()
                            .from(IndividualMessageThread.class)
                            .where("thread_id = ?", thread_id)
                            .executeSingle();

                    if(individualMessageThread != null) {
                        MessageThreadAdapter.pushIndividualThread(individualMessageThread, this, this);
                    } else {
                        Log.e(TAG, "Individual message thread is null from notification");
                    }
                }
                getIntent().removeExtra("is_plan_thread");
            }

            // The plan is passed on even when the lookup finds nothing, because
            // selectPlansDetailPage logs and shows only the list in that case.
            long plan_id = extras.getLong("acme-plan_id", 0);
            if(plan_id != 0) {
                getIntent().removeExtra("acme-plan_id");
                Plan plan = (Plan) new Select()
                        .from(Plan.class)
                        .where("plan_id = ?", plan_id)
                        .executeSingle();

                selectPlansDetailPage(plan);
            }
        }
    }

    /**
     * Selecting drawer item 3 first puts the plans list in the container, so the detail page opens
     * over it; with a null plan the list is all that appears.
     */
    public void selectPlansDetailPage(Plan plan){
        mNavigationDrawerFragment.selectItem(3);
        if (plan == null) {
            Log.e(TAG, "Plan from id is null");
        } else {
            PlansListAdapter.goToPlansDetail(plan, this);
        }
    }

    /**
     * The toolbar is made INVISIBLE rather than GONE, so it keeps its space while the layout
     * behind it, given today's color, shows the search field. Each keystroke forwards the full
     * current text to the caller, and the done handler ends the search.
     */
    public void startSearch(final SearchQueryInterface searchQueryInterface) {
        //Hide the Toolbar and show the search bar
        if(toolbar != null) {
            toolbar.setVisibility(View.INVISIBLE);
            behindToolbarLayout.setBackgroundColor(TODAYS_COLOR);
            final TextWatcher queryWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //Do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // s is the whole field content after the change, not only the inserted
                    // characters.
                    searchQueryInterface.onQueryChanged(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {
                    //Do nothing
                }
            };
            searchTextField.addTextChangedListener(queryWatcher);
            searchDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Finish the search
                    if (searchQueryInterface != null) {
                        searchQueryInterface.onSearchDone();
                    }

                    //Unhide the toolbar
                    if (toolbar != null) {
                        toolbar.setVisibility(View.VISIBLE);
                    }
                    // Clearing the field fires onTextChanged while the watcher is still attached,
                    // so the caller receives an empty query just after onSearchDone.
                    searchTextField.setText("");
                    // The search is over: a later search or closeSearchBar no longer reaches
                    // this screen.
                    searchTextField.removeTextChangedListener(queryWatcher);
                    searchDoneButton.setOnClickListener(null);
                }
            });
            //Remove the bottom view if it exists
            if(bottom_view_open) {
                // The search bar and the bottom panel are not shown together; opening search
                // closes the panel.
                hideBottomView();
            }
        } else {
            Log.e(TAG, "Toolbar is null");
        }
    }

    /**
     * With no search active the done button has no listener, so callOnClick does nothing; this
     * makes the method usable before any navigation.
     */
    public void closeSearchBar() {
        if(searchDoneButton != null) {
            searchDoneButton.callOnClick();
        }
    }

    /**
     * The action bar color is set on every resume because refreshColors may have changed
     * TODAYS_COLOR while the activity was stopped.
     */
    @Override
    protected void onResume() {
        super.onResume();

        ActionBar toolbar = getSupportActionBar();
        toolbar.setBackgroundDrawable(new ColorDrawable(TODAYS_COLOR));

        if(!(me == null || me.user == null)){
            refreshFromServer();

            // Phone contacts are reloaded on a background thread at every resume, alongside the
            // server refresh.
            LoadContacts loadContacts = new LoadContacts();
            loadContacts.execute();

            // regId is empty when nothing is stored or when the stored id belongs to another app
            // version; see getRegistrationId.
            if(regId.isEmpty()) {
                registerInBackground();
            }

            setupReceiver();
        }
    }

    /**
     * onRestart runs before onStart and onResume, so the colors are recomputed before onResume
     * paints the action bar again.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        refreshColors();
    }

    /**
     * Recomputes the color pair only when the main color differs from what the hidden state calls
     * for. For example, a user who just became hidden switches from today's color to dark_grey and
     * asbestos. The action bar, status bar and thread list are then repainted in all cases.
     */
    private void refreshColors() {
        if(!Schedule.amIHidden()) {
            //Me is not hidden
            if(TODAYS_COLOR != getResources().getColor(ZensarelApp.getTodaysColor())) {
                TODAYS_COLOR = getResources().getColor(ZensarelApp.getTodaysColor());
                TODAYS_DARKER_COLOR = getResources().getColor(ZensarelApp.getTodaysDarkerColor());
            }
        } else {
            //Me is hidden
            if(TODAYS_COLOR != getResources().getColor(R.color.dark_grey)) {
                TODAYS_COLOR = getResources().getColor(R.color.dark_grey);
                TODAYS_DARKER_COLOR = getResources().getColor(R.color.asbestos);
            }
        }

        ActionBar toolbar = getSupportActionBar();
        toolbar.setBackgroundDrawable(new ColorDrawable(TODAYS_COLOR));
        mNavigationDrawerFragment.updateStatusBarColor();
        messageThreadFragment.updateColors();
    }

    /**
     * Fragments call this as they attach. Each call pushes a title and shows it, so the stack's
     * top stays the visible title.
     */
    public void setToolbarTitle(String title) {
        stackedTitles.add(title);
        Log.i(TAG, title + " attached.");

        if(toolbar != null) {
            // Through the action bar, as toolBarTitleDetached does, so the window title that
            // AppCompat sets after onCreate does not replace the first screen's title.
            getSupportActionBar().setTitle(title);
        } else {
            Log.e(TAG, "Action bar / toolbar is null");
        }
    }

    /**
     * Pops only while more than one title remains, so the first screen's title is kept. For
     * example, [Plans, Detail] becomes [Plans] and shows Plans, while [Plans] is left unchanged.
     */
    public void toolBarTitleDetached() {
        if(stackedTitles.size() > 1) {
            stackedTitles.pop();
            try {
                getSupportActionBar().setTitle(stackedTitles.peek());
                Log.i(TAG, stackedTitles.peek() + " attached.");
            } catch (EmptyStackException e) {
                Log.e(TAG, "Stacked titles has nothing in it");
                getSupportActionBar().setTitle(getString(R.string.app_name));
            }
        }
    }

    /**
     * Records which thread is open so the receiver can match pushes against it; one of the two
     * thread arguments is expected to be null.
     */
    public void messageThreadOpened(MessagesFragment messagesFragment,
                                    PlanMessageThread planMessageThread,
                                    IndividualMessageThread individualMessageThread) {
        on_message_thread = true;
        openMessages = messagesFragment;
        openPlanThread = planMessageThread;
        openIndividualThread = individualMessageThread;
    }

    public void messageThreadClosed() {
        on_message_thread = false;
        openMessages = null;
        openPlanThread = null;
        openIndividualThread = null;
    }

    /**
     * Returns false when no thread is open or when the open thread is of the other kind than the
     * push.
     */
    private boolean messageThreadIsOpen(boolean is_plan_thread, long thread_id) {
        if(on_message_thread) {
            if(is_plan_thread && openPlanThread != null) {
                return openPlanThread.plan.plan_id == thread_id;
            } else if(!is_plan_thread && openIndividualThread != null) {
                return openIndividualThread.thread_id == thread_id;
            }
        }
        return false;
    }

    /**
     * Starts the resume-time refresh. check-in and schedule requests get user_id and session_id,
     * the plans request additionally gets provision, and the friends update runs even if building
     * the JSON fails. The plans and friends callbacks come back to this activity and start the
     * message thread and group fetches.
     */
    public void refreshFromServer() {
        try {
            JSONObject params = new JSONObject();
            // The Me row is read fresh here instead of from the field, so the current session id
            // is sent.
            Me me = (Me) new Select().from(Me.class).executeSingle();

            params.put("user_id", me.user.user_id);
            params.put("session_id", me.session_id);
            DWSAccounts.checkMeIn(params, context);
            DWSAccounts.getMySchedule(params, context);

            params.put("provision", ZensarelApp.getPlanProvision(context));
            DWSPlans.getPlans(params, context, this, false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DWSFriends.updateFriendsList(false, this, this);
    }

    /**
     * Hidden is stored as free "0" and visible as "1". The schedule is saved locally, sent to the
     * server, mirrored on the profile switch, and then refreshColors turns the screens grey or
     * back to today's color.
     */
    @Override
    public void onHiddenSwitchInteraction(boolean is_hidden) {
        Schedule schedule = Schedule.getMyScheduleObject();
        if(is_hidden) {
            schedule.free="0";
        } else {
            schedule.free="1";
        }
        schedule.save();

        CalendarActivity.sendSchedule(context);

        if(profileFragment != null && profileFragment.switchInput != null) {
            profileFragment.switchInput.setChecked(is_hidden);
            ViewMethods.styleSwitchPreLollipop(profileFragment.switchInput, context);
        }
        refreshColors();
    }

    @Override
    public void onFinishUpdateFriends(int count_friends_updated) {
        Log.d(TAG, "Activity got onFinishUpdateFriends DWSFriends");
        DWSGroups.setupGetGroups(context, this);
    }

    @Override
    public void onFinishMatchSchedules(boolean success, JSONObject response) {
        Log.d(TAG, "got onFinishMatchSchedules");
    }

    @Override
    public void onFinishCreatePlanRequest(boolean success, Plan plan, int code) {
        Log.d(TAG, "Activity got onFinishCreatePlanRequest");
    }

    @Override
    public void onFinishGetPlans(boolean plans_changed) {
        Log.d(TAG, "Activity got onFinishGetPlans");
        DWSMessages.setupGetMessageThreads(context, this, false);
    }

    @Override
    public void onFinishUpdatePlanRequest(boolean success) {
        if(success) {
            Log.d(TAG, "Activity got onFinishUpdatePlanRequest");
        }
    }

    @Override
    public void onFinishRespondPlanRequest(boolean success, int previous_state, Invitee invitee) {
        if(success) {
            Log.d(TAG, "Activity got onFinishRespondPlanRequest");
        }
    }

    @Override
    public void onFinishCreateMessageThread(boolean success, PlanMessageThread planMessageThread,
                                            IndividualMessageThread individualMessageThread) {
        if (success) {
            Log.d(TAG, " got onFinishCreateMessageThread");
        }
    }

    @Override
    public void onFinishGetMessageThreads() {
        Log.d(TAG, " got onFinishGetMessageThreads");
        // Takes the merged plan and individual threads from MessageThreadManager, gives them to
        // the adapter, and passes their count so the empty state shows when it is 0.
        if(messageThreadFragment != null) {
            List<Object> messageThreads = MessageThreadManager.getMessageThreads();
            messageThreadFragment.messageThreadAdapter
                    .updateMergedThreadsList(messageThreads);
            messageThreadFragment.messageThreadAdapter.notifyDataSetChanged();
            messageThreadFragment.setEmptyStateItemsVisibility(
                    messageThreads.size()
            );
        }
    }

    @Override
    public void onFinishGetMessagesForThread(int count, boolean is_previous) {
        Log.d(TAG, " got onFinishGetMessagesForThread");
    }

    @Override
    public void onFinishSendMessage(boolean success, List<Message> messages) {
        if(success) {
            Log.d(TAG, " got onFinishSendMessage");
        }
    }

    @Override
    public void onFinishCreateOrUpdateGroup(boolean success, MyGroup myGroup, int code) {
        if(success) {
            Log.d(TAG, " got onFinishCreateOrUpdateGroup");
        }
    }

    @Override
    public void onFinishGetGroups() {
        Log.d(TAG, " got onFinishGetGroups");
    }

    @Override
    public void onFinishDeleteGroup(boolean success, MyGroup myGroup) {
        if(success) {
            Log.d(TAG, " got onFinishDeleteGroup");
        }
    }

    /**
     * Position 4 opens the right-hand drawer of message threads and leaves the content, back stack
     * and titles untouched. Every other position empties the titles and pops the whole back stack
     * before replacing the container: 0 profile, 1 time picker, 2 find a time, 3 plans, and
     * anything else a placeholder numbered position + 1.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        closeSearchBar();

        FragmentManager fragmentManager = getFragmentManager();
        if(position != 4) {
            stackedTitles.clear();
            Log.i(TAG, "Cleared titles");
            fragmentManager.popBackStack(
                    null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // A new screen starts with the bottom panel closed and unblocked, so a back press from it
        // hides the panel again.
        block_hide_bottom = false;
        hideBottomView();
        switch(position) {
            case 0:
                // Kept in a field so onHiddenSwitchInteraction can update its switch; the section
                // number passed is 1.
                profileFragment = ProfileFragment.newInstance(position + 1);
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                profileFragment)
                        .commit();
                break;
            case 1:
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                TimePickerFragment.newInstance())
                        .commit();
                break;
            case 2:
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                FindATimeFragment.newInstance())
                        .commit();
                break;
            case 3:
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                PlansFragment.newInstance(position + 1, -1))
                        .commit();
                break;
            case 4:
                mNavigationDrawerFragment.mDrawerLayout.openDrawer(GravityCompat.END);
                break;
            default:
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                PlaceholderFragment.newInstance(position + 1))
                        .commit();
        }

    }

    /**
     * Performs the same reset as a drawer selection (titles, back stack, bottom panel), then shows
     * the plans fragment with slide animations and the given starting plan id.
     */
    public void selectPlansFragmentWithStartingPlanId(long plan_id) {
        FragmentManager fragmentManager = getFragmentManager();

        stackedTitles.clear();
        Log.i(TAG, "Cleared titles");
        fragmentManager.popBackStack(
                null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);

        block_hide_bottom = false;
        hideBottomView();

        fragmentManager.beginTransaction()
                .setCustomAnimations(R.animator.slide_up, R.animator.slide_down, R.animator.slide_up, R.animator.slide_down)
                .replace(R.id.container,
                        PlansFragment.newInstance(3, plan_id))
                .commit();
    }

    /**
     * Over 200 ms, each frame shrinks the container by 72 dp times the progress and grows the
     * panel to 100 dp with a top margin of -28 dp. The 72 dp equals 100 less 28. For example, with
     * 1000 px below the toolbar and 2 px per dp, at progress 0.5 the container is 928 px, the
     * panel 100 px and the margin -28 px.
     */
    public void showBottomView() {
        if(!bottom_view_open) {
            final RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();

            final int px_height_container = ZensarelApp.convertToPx(72, context);
            final int px_height_bottom = ZensarelApp.convertToPx(100, context);
            final int px_margin_top = ZensarelApp.convertToPx(-28, context);
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    // The available height is read from the views on every frame, so a layout
                    // change mid-animation is followed.
                    containerLayoutParams.height = mainLayout.getHeight() - toolbar.getHeight() - (int) (px_height_container * interpolatedTime);
                    container.setLayoutParams(containerLayoutParams);

                    layoutParams.height = (int) (px_height_bottom * interpolatedTime);
                    layoutParams.topMargin = (int) (px_margin_top * interpolatedTime);
                    bottomLayout.setLayoutParams(layoutParams);
                }
            };
            anim.setDuration(200);
            // The animation is started on mainLayout only to get per-frame callbacks; the frames
            // change layout parameters rather than the transformation.
            mainLayout.startAnimation(anim);
        }

        bottom_view_open = true;
    }

    /**
     * Reverse of showBottomView in 150 ms. The container ends at the full height below the
     * toolbar, and the bottom view ends at 0 height and 0 margin. A fully expanded view starts
     * from the whole height below the toolbar, with the container at 0.
     */
    public void hideBottomView() {
        if(bottom_view_open) {
            final RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();

            // Starting sizes depend on how far the panel was opened. Normally the container starts
            // 72 dp short and the panel at 100 dp; from full expansion the container starts at 0
            // and the panel at the whole height. For example, with 1000 px available and 72 dp =
            // 144 px, at progress 0.5 the container is 1000 + 72 - 144 = 928 px.
            final int px_height_container = full_bottom_view_open ? mainLayout.getHeight() - toolbar.getHeight() : ZensarelApp.convertToPx(72, context);
            final int px_height_bottom = full_bottom_view_open ? mainLayout.getHeight() - toolbar.getHeight() : ZensarelApp.convertToPx(100, context);
            final int px_margin_top = ZensarelApp.convertToPx(-28, context);
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    containerLayoutParams.height = mainLayout.getHeight() - toolbar.getHeight() + (int) (px_height_container * interpolatedTime) - px_height_container;
                    container.setLayoutParams(containerLayoutParams);

                    layoutParams.height = px_height_bottom - (int) (px_height_bottom * interpolatedTime);
                    layoutParams.topMargin = px_margin_top - (int) (px_margin_top * interpolatedTime);
                    bottomLayout.setLayoutParams(layoutParams);
                }
            };
            anim.setDuration(150);
            mainLayout.startAnimation(anim);
        }

        bottom_view_open = false;
        // A hidden view is not fully expanded either, so the next expand runs.
        full_bottom_view_open = false;
    }

    /**
     * Runs only from the partly open state. Over 200 ms the container falls from the available
     * height less 72 dp to 0 and the panel's height grows from 100 dp to the whole space below the
     * toolbar, while the compose button fades out and becomes INVISIBLE at the end.
     */
    public void expandFullBottomView(final ImageButton composeButton) {
        if(bottom_view_open && !full_bottom_view_open) {
            final RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();

            final int px_height_container = ZensarelApp.convertToPx(72, context);
            final int px_height_bottom = ZensarelApp.convertToPx(100, context);
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    int current_height = mainLayout.getHeight() - toolbar.getHeight() - px_height_container;
                    containerLayoutParams.height = current_height - (int) (current_height * interpolatedTime);
                    container.setLayoutParams(containerLayoutParams);

                    int full_height = mainLayout.getHeight() - toolbar.getHeight();
                    layoutParams.height = px_height_bottom + (int) ((full_height - px_height_bottom) * interpolatedTime);

                    // Opacity goes from 1 to 0 as the panel grows, so the button is gone once the
                    // panel covers the screen.
                    composeButton.setAlpha(1 - interpolatedTime);
                }
            };
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    composeButton.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mainLayout.startAnimation(anim);
        }

        full_bottom_view_open = true;
    }

    /**
     * Reverses expandFullBottomView from the fully open state. The container grows from 0 to the
     * available height less 72 dp, the panel's height falls back to 100 dp, and the compose button
     * fades in and is made VISIBLE at the end.
     */
    public void contractFullBottomView(final ImageView composeButton) {
        if(bottom_view_open && full_bottom_view_open) {
            final RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();

            final int px_height_container = ZensarelApp.convertToPx(72, context);
            final int px_height_bottom = ZensarelApp.convertToPx(100, context);
            Animation anim = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {
                    int end_height = mainLayout.getHeight() - toolbar.getHeight() - px_height_container;
                    containerLayoutParams.height = (int)(end_height * interpolatedTime);
                    container.setLayoutParams(containerLayoutParams);

                    int full_height = mainLayout.getHeight() - toolbar.getHeight();
                    layoutParams.height = full_height - (int) ((full_height - px_height_bottom) * interpolatedTime);

                    composeButton.setAlpha(interpolatedTime);
                }
            };
            anim.setDuration(200);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    composeButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            mainLayout.startAnimation(anim);
        }

        full_bottom_view_open = false;
    }

    /**
     * The content height left above a 100 dp bottom panel. For example, a 1200 px layout with a
     * 112 px toolbar at 2 px per dp gives 1200 - 112 - 200 = 888 px.
     */
    public int getMaxLayoutHeight(){
        return mainLayout.getHeight() - toolbar.getHeight() - ZensarelApp.convertToPx(100, context);
    }


    /**
     * Ends any search and rebuilds the options menu. It then either refreshes the friend picker
     * adapters (while a block flag is set) or hides the bottom panel, updates the flags, and pops
     * one back stack entry. super.onBackPressed is not called, so with an empty back stack a back
     * press leaves the activity open.
     */
    @Override
    public void onBackPressed() {
        closeSearchBar();
        invalidateOptionsMenu();
        if(block_hide_bottom || block_hide_bottom_categories) {
            if(FriendPickerFragment.friendPickerFragment != null) {
                FriendPickerFragment.friendPickerFragment.friendPickerCardAdapter.notifyDataSetChanged();
            }
            if(FriendsListFragment.friendsListFragment != null) {
                if(FriendsListFragment.friendsListFragment.friendPickerFriendAdapter != null) {
                    FriendsListFragment.friendsListFragment.friendPickerFriendAdapter.notifyDataSetChanged();
                }
                if(FriendsListFragment.friendsListFragment.friendPickerGroupAdapter != null) {
                    FriendsListFragment.friendsListFragment.friendPickerGroupAdapter.notifyDataSetChanged();
                }
            }
        } else {
            hideBottomView();
        }

        if(!block_hide_bottom_categories) {
            block_hide_bottom = false;
        }
        block_hide_bottom_categories = false;

        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStackImmediate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.zensarel, menu);
        return true;
    }

    /**
     * Gives the messages menu item the same effect as onOptionsItemSelected, without the drawer
     * toggle check; other items go to the superclass handler.
     */
    public boolean selectMessageThreadsDrawer(MenuItem item) {
        boolean return_value;
        //Handle message threads button
        if (item.getItemId() == R.id.action_open_messages) {
            mNavigationDrawerFragment.mDrawerLayout.openDrawer(GravityCompat.END);
            return_value = true;
        } else {
            return_value = super.onOptionsItemSelected(item);
        }
        return return_value;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets first refusal, so the home button opens or closes the navigation
        // drawer before any item id is checked.
        if (mNavigationDrawerFragment.mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        //Handle chat threads button
        if (item.getItemId() == R.id.action_open_messages) {
            mNavigationDrawerFragment.mDrawerLayout.openDrawer(GravityCompat.END);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Registration runs off the UI thread; the id and the app version are stored before
     * onPostExecute sends them, with the user and session, to the server on the UI thread. A
     * failed registration returns the marker "error", which skips the upload, and leaves regId
     * empty in preferences, so the next resume tries again.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg;
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    regId = gcm.register(SENDER_ID);
                    msg = "Device registered";
                    Log.i(TAG, msg);
                    // Save the regid - no need to register again.
                    msg = regId;
                    storeRegistrationId(context, regId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                    // If there is an error
                    Log.i(TAG, msg);
                    msg = "error";
                }
                return msg;
            }

            @Override
            protected void onPostExecute(final String regid) {
                //Here it is going to pass your registration id to the server.
                if(!regid.equals("error")) {
                    try {
                        Me me = (Me) new Select().from(Me.class).executeSingle();
                        JSONObject jsonParams = new JSONObject();

                        jsonParams.put("user_id", me.user.user_id);
                        jsonParams.put("session_id", me.session_id);
                        jsonParams.put("gcm_regid", regid);
                        jsonParams.put("app_version", getAppVersion(context));

                        DWSAccounts.updateMyPushNotificationToken(jsonParams, context);
                    } catch (JSONException e) {
                        Log.e(TAG, "Got JSON exception while trying to send regId to server");
                        e.printStackTrace();
                    }
                }
            }
        }.execute(null, null, null);
    }

    /**
     * The version code is stored with the id so getRegistrationId can discard the id once the app
     * is updated. commit writes synchronously on the background thread that calls this.
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns this package's versionCode from PackageManager; a missing package is turned into an
     * unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static SharedPreferences getGcmPreferences(Context context) {
        // The registration ID is persisted in shared preferences
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns "" when no id is stored or when the stored version differs from the current one. The
     * Integer.MIN_VALUE default makes a missing version count as different. For example, an id
     * saved on version 5 and read on version 6 yields "" and triggers a new registration.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Clears preferences, the local database and any Facebook session, then starts onboarding.
     * FLAG_ACTIVITY_CLEAR_TASK with NEW_TASK removes the existing task's activities, and NEW_TASK
     * also allows starting from a non-activity context.
     */
    public static void logoutZensarel(Context context) {
        ZensarelApp.clearAllPreferences(context);
        ZensarelApp.clearAllActiveAndroidData();
        if(Session.getActiveSession() != null) {
            Session.getActiveSession().closeAndClearTokenInformation();
        }

        Intent goToOnboarding = new Intent(context, OnboardingActivity.class);
        goToOnboarding.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goToOnboarding.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(goToOnboarding);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        private static final String ARG_SECTION_NUMBER = "section_number";

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        public PlaceholderFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_zensarel, container, false);
            TextView sectionLabel = (TextView) rootView.findViewById(R.id.section_label);
            String toDisplay = "Section number: " + getArguments().get(ARG_SECTION_NUMBER);
            sectionLabel.setText(toDisplay);
            return rootView;
        }
    }

    /**
     * Reads the phone's contacts through PhoneContactsManager on a background thread and reports
     * nothing back; the progress and completion hooks are empty.
     */
    private class LoadContacts extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            PhoneContactsManager.getPhoneContacts(context);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) { }

        @Override
        protected void onPostExecute(Void param) { }
    }

}
