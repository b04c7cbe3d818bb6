package com.zensarel.Zensarel.messages;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.plans.PlansListAdapter;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.PlanMessageThread;
import com.zensarel.async_http.DWSMessages;
import com.zensarel.async_http.DWSMessagesInterface;

import java.util.List;

/**
 * This is the Messages Fragment that allows the User to message another user either individually or with respect to a plan
 */
public class MessagesFragment extends Fragment implements DWSMessagesInterface{

    // This is used for logging
    public static final String TAG = "MESSAGES_FRAGMENT";

    // This is my Activity that I'm attached to
    private ZensarelActivity parentActivity;

    // The RelativeLayout contains all the nested layouts of this fragment
    private RelativeLayout fullLayout;

    private TextView sendButton;

    /**
     * The RecyclerView is used for the Messages List
     * The RecyclerAdapter is found in the MessagesAdapter
     */
    private RecyclerView mRecyclerView;
    public  MessagesAdapter      messagesAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    public static final int CURRENT  = 0;
    public static final int PREVIOUS = 1;

    public LinearLayoutManager               linearLayoutManager;

    // The title string that gets passed in through the fragment arguments
    private static final String TITLE_STRING = "title_string";
    private String titleString;

    // Context of this activity
    private Context                          context;

    // The EditText where the user types their message
    private EditText messageField;

    // These are the message threads that get passed in that tell me what messages to load up
    private PlanMessageThread                planMessageThread;
    private IndividualMessageThread          individualMessageThread;

    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This gets the message string and resets the messageField
            String stringMessage = messageField.getText().toString();
            messageField.setText("");
            // Checks to see that there's something to send
            if(stringMessage.length() > 0){
                // Sends off the message to the server
                DWSMessages.setupSendMessageToThread(context, messagesFragment, planMessageThread,
                                                                                individualMessageThread, stringMessage);
            }

        }
    };

    // This is the refreshMessagesThread that will get the most recent messages every 5 seconds
    public static final int REFRESH_TIME = 5000;
    /**
     * Inside the anonymous listeners and the thread, `this` refers to the inner object, so they
     * use this field to pass the fragment as the DWSMessagesInterface callback.
     */
    public MessagesFragment messagesFragment = this;
    /**
     * Polls for new messages every REFRESH_TIME ms until onDestroy interrupts it. It is started in
     * the first onCreateView; a Thread can be started only once, so a view made again on the same
     * instance finds it running.
     */
    Thread refreshMessagesThread = new Thread(){
        @Override
        public void run(){
            try{
                // An interrupt during sleep throws InterruptedException and ends the loop. An
                // interrupt between sleeps is caught by this check.
                while (!isInterrupted()){
                    Thread.sleep(REFRESH_TIME);
                    // The refresh is posted to the UI thread because its callback updates the
                    // adapter and views.
                    parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshMessagesCurrent(context);
                        }
                    });
                }
            } catch (InterruptedException exc){
                Log.d(TAG, "Refresher interrupted");
            }
        }
    };

    // Pulls down earlier messages when the user swipes to refresh
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Mode 1 is PREVIOUS. last_message_id holds the smallest id of the last list loaded,
            // so this asks for messages older than the oldest one shown.
            DWSMessages.setupGetMessagesForThread(context, messagesFragment, PREVIOUS, MessagesManager.last_message_id,
                    planMessageThread, individualMessageThread);
        }
    };

    public static MessagesFragment newInstance(String titleString) {
        MessagesFragment fragment = new MessagesFragment();
        Log.d(TAG, titleString);
        Bundle args = new Bundle();
        args.putString(TITLE_STRING, titleString);
        fragment.setArguments(args);
        return fragment;
    }

    public MessagesFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if(getArguments() != null){
            this.titleString = getArguments().getString(TITLE_STRING);
        }
        // onAttach has already run, so parentActivity is set here.
        if(titleString != null) parentActivity.setToolbarTitle(titleString);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        menu.clear();
        inflater.inflate(R.menu.zensarel, menu);
        if(!(titleString == null) && !parentActivity.toolbar.getTitle().equals(titleString))
            parentActivity.toolbar.setTitle(titleString);
        MenuItem addPlan = menu.findItem(R.id.action_goto_plan);
        // The go-to-plan action applies only to plan threads, since onOptionsItemSelected reads
        // planMessageThread.plan.
        if(planMessageThread != null) addPlan.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean returnBool;
        int id = item.getItemId();
        if(id == R.id.action_goto_plan) {
            PlansListAdapter.goToPlansDetail(planMessageThread.plan, context);
            ZensarelApp.hideSoftKeyboard(parentActivity);
            returnBool = true;
        }
        else {
            returnBool = parentActivity.selectMessageThreadsDrawer(item);
        }
        return returnBool;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ZensarelActivity, or this cast throws ClassCastException.
        parentActivity = (ZensarelActivity) getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity.toolBarTitleDetached();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Trims stored messages to the 25 newest. The setters keep at most one thread non-null, so
        // only one branch can apply.
        if(individualMessageThread != null){
            MessagesManager.deleteOldMessagesForIndividualThread(individualMessageThread);
        }
        else if(planMessageThread != null){
            MessagesManager.deleteOldMessagesForPlanThread(planMessageThread);
        }
        // Interrupts the thread that is refreshing the messages periodically
        refreshMessagesThread.interrupt();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        context = rootView.getContext();

        fullLayout = (RelativeLayout) rootView.findViewById(R.id.full_layout);

        messageField = (EditText) fullLayout.findViewById(R.id.message_edittext);
        sendButton   = (TextView) fullLayout.findViewById(R.id.send_button);
        sendButton.setOnClickListener(sendClickListener);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);

        // Posted so setRefreshing runs after the layout is attached. The spinner is cleared in
        // onFinishGetMessagesForThread.
        setRefreshingIfNecessary();

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.messages_list);
        linearLayoutManager = new LinearLayoutManager(context);
        // Lists arrive newest first, so reverse layout draws position 0, the newest message, at
        // the bottom.
        linearLayoutManager.setReverseLayout(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Here we begin the thread to refresh the messages, unless an earlier view already did
        if (refreshMessagesThread.getState() == Thread.State.NEW) refreshMessagesThread.start();

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();

        ViewMethods.colorButtonFill(sendButton, context);

        // Sets the colors of the swipe refresh indicator
        swipeRefreshLayout.setColorSchemeColors(ZensarelActivity.TODAYS_COLOR,
                getResources().getColor(R.color.asbestos),
                ZensarelActivity.TODAYS_DARKER_COLOR,
                getResources().getColor((R.color.light_grey)));

        // The adapter is rebuilt from the database on every resume, so messages stored while
        // paused appear.
        setRecyclerAdapter();

        parentActivity.messageThreadOpened(this, planMessageThread, individualMessageThread);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Pairs with messageThreadOpened in onResume so the activity knows no thread is on screen.
        parentActivity.messageThreadClosed();
    }

    /**
     * A thread with no most_recent_message has nothing to fetch, so no spinner is shown.
     */
    public void setRefreshingIfNecessary(){
        if((individualMessageThread != null && individualMessageThread.most_recent_message != null) ||
                (planMessageThread != null && planMessageThread.most_recent_message != null)) {

            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }
    }

    /**
     * Passes in the IndividualMessageThread and begins
     * loading in the messages associated with that thread
     * @param individualMessageThread The IndividualMessageThread to set the current
     */
    public void setIndividualThread(IndividualMessageThread individualMessageThread, Context context){
        // This sets the individualMessageThread and makes planMessageThread null
        this.individualMessageThread = individualMessageThread;
        // Exactly one thread field is kept non-null, because adapter setup, refresh, delete and
        // callbacks branch on which one is set.
        this.planMessageThread       = null;
        // This pulls down any new messages that are relevant
        if(individualMessageThread.most_recent_message != null)
            refreshMessagesCurrent(context);
    }

    /**
     * Passes in the PlanMessageThread and begins
     * loading in the messages associated with that thread
     * @param planMessageThread The PlanMessageThread to set the current
     */
    public void setPlanThread(PlanMessageThread planMessageThread, Context context){
        this.planMessageThread       = planMessageThread;
        this.individualMessageThread = null;
        // An empty thread skips the initial fetch.
        if(planMessageThread.most_recent_message != null)
            refreshMessagesCurrent(context);
    }

    /**
     * This method refreshes this list of messages relative to the currently open chat room
     * One explicitly needs a context in order to get DWSMessages started
     * @param context The context
     */
    public void refreshMessagesCurrent(Context context){
        // CURRENT asks for the latest messages. last_message_id is static and overwritten by every
        // MessagesManager list load, and it is 0 when the loaded thread was empty.
        DWSMessages.setupGetMessagesForThread(context, this, CURRENT,
                                                MessagesManager.last_message_id, planMessageThread, individualMessageThread);
    }

    /**
     * This sets the adapter for the recycler view depending on whether it is an individual or plan thread
     */
    private void setRecyclerAdapter(){
        // With neither thread set, no adapter is created and messagesAdapter stays null. The
        // callbacks check for that.
        if(individualMessageThread != null){
            messagesAdapter = new MessagesAdapter(context,
                    MessagesManager.getMessagesForIndividualThread(individualMessageThread));
            mRecyclerView.setAdapter(messagesAdapter);
        }
        else if(planMessageThread != null){
            messagesAdapter = new MessagesAdapter(context,
                    MessagesManager.getMessagesForPlanThread(planMessageThread));
            mRecyclerView.setAdapter(messagesAdapter);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // DWSMessagesInterface implementation
    //------------------------------------------------------------------------------------------------------------------
    @Override
    public void onFinishCreateMessageThread(boolean success,
                                            PlanMessageThread planMessageThread,
                                            IndividualMessageThread individualMessageThread) {
        if(success){
            Log.d(TAG, " got onFinishCreateMessageThread");
        }
    }

    @Override
    public void onFinishGetMessageThreads() {
        Log.d(TAG, " got onFinishGetMessageThreads");
    }

    @Override
    public void onFinishGetMessagesForThread(int count, boolean is_previous) {
        Log.d(TAG, " got onFinishGetMessagesForThread");

        // Without an adapter nothing is reloaded, but the refresh spinner is still stopped below.
        if(messagesAdapter != null) {
            if(individualMessageThread != null){
                List<Message> messageList = MessagesManager.getMessagesForIndividualThread(individualMessageThread);
                messagesAdapter.updateMessagesList(messageList);

                Log.i(TAG, "Count new messages: " + count);
                // On zero new messages the adapter is not notified. Older messages loaded by a
                // swipe do not jump the view to the newest message.
                if(count > 0){
                    messagesAdapter.notifyDataSetChanged();
                    if(!is_previous) scrollToBottom();
                    if(parentActivity.messageThreadFragment != null &&
                        parentActivity.messageThreadFragment.messageThreadAdapter != null) {
                        parentActivity.messageThreadFragment.messageThreadAdapter.updateMergedThreadsList(MessageThreadManager.getMessageThreads());
                        parentActivity.messageThreadFragment.messageThreadAdapter.notifyDataSetChanged();
                    }
                }
                // Marked read and saved on every completed fetch, even with no new messages.
                individualMessageThread.thread_read = 1;
                individualMessageThread.save();
            }
            else if(planMessageThread != null){
                List<Message> messageList = MessagesManager.getMessagesForPlanThread(planMessageThread);
                messagesAdapter.updateMessagesList(messageList);
                Log.i(TAG, "Count new messages: " + count);
                if(count > 0){
                    messagesAdapter.notifyDataSetChanged();
                    if(!is_previous) scrollToBottom();
                    if(parentActivity.messageThreadFragment != null &&
                            parentActivity.messageThreadFragment.messageThreadAdapter != null) {
                        parentActivity.messageThreadFragment.messageThreadAdapter.updateMergedThreadsList(MessageThreadManager.getMessageThreads());
                        parentActivity.messageThreadFragment.messageThreadAdapter.notifyDataSetChanged();
                    }
                }
                planMessageThread.thread_read = 1;
                planMessageThread.save();
            }
        }
        // Runs on every completion so a swipe or initial spinner never stays on.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onFinishSendMessage(boolean success, List<Message> messageList) {
        if(success){
            Log.d(TAG, " got onFinishSendMessage");
            // A single sent message is appended without reloading. Any other size, including zero,
            // reloads the whole list from the database.
            if(messageList.size() == 1){
                if(messageList.get(0) != null && messagesAdapter != null){
                    Log.i(TAG, "Adding message to end");
                    messagesAdapter.addToEnd(messageList.get(0));
                    scrollToBottom();
                }
            }
            // Otherwise the whole list is reloaded from the database
            else{
                Log.i(TAG, "More than one message received");
                if(individualMessageThread != null){
                    List<Message> reloadedMessageList = MessagesManager.getMessagesForIndividualThread(individualMessageThread);
                    messagesAdapter.updateMessagesList(reloadedMessageList);
                }
                else if(planMessageThread != null){
                    List<Message> reloadedMessageList = MessagesManager.getMessagesForPlanThread(planMessageThread);
                    messagesAdapter.updateMessagesList(reloadedMessageList);
                }
                messagesAdapter.notifyDataSetChanged();
                scrollToBottom();
            }
            // The thread list is refreshed after every successful send, so its latest message
            // stays current.
            if(parentActivity.messageThreadFragment != null &&
                    parentActivity.messageThreadFragment.messageThreadAdapter != null) {
                parentActivity.messageThreadFragment.messageThreadAdapter.updateMergedThreadsList(MessageThreadManager.getMessageThreads());
                parentActivity.messageThreadFragment.messageThreadAdapter.notifyDataSetChanged();
            }
        }
    }
    public void scrollToBottom(){
        // Position 0 is the newest message, drawn at the bottom because of the reverse layout.
        linearLayoutManager.scrollToPosition(0);
    }
}
