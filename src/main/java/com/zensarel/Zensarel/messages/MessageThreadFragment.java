package com.zensarel.Zensarel.messages;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.R;
import com.zensarel.activeandroid_db.IndividualMessageThread;
import com.zensarel.activeandroid_db.PlanMessageThread;
import com.zensarel.async_http.DWSMessages;
import com.zensarel.async_http.DWSMessagesInterface;

import java.util.List;

/**
 * The fragment that shows up when you click on the "Messages" tab.
 *
 */
public class MessageThreadFragment extends Fragment implements DWSMessagesInterface {

    public static final String TAG = "MESSAGE_THREAD_FRAGMENT";

    private Context context;
    public RecyclerView mRecyclerView;
    private LinearLayoutManager linearLayoutManager;

    public MessageThreadAdapter messageThreadAdapter;

    /**
     * Inside the anonymous refresh listener below, "this" is the listener, so this field carries
     * the fragment itself to pass as the callback.
     */
    public MessageThreadFragment messageThreadFragment = this;

    // layout items
    private RelativeLayout fullLayout;
    private RelativeLayout header;
    private TextView messagesExplanation;
    private LinearLayout exampleIconLayout;
    private SwipeRefreshLayout swipeRefreshLayout;


    public static MessageThreadFragment newInstance() {
        MessageThreadFragment fragment = new MessageThreadFragment();
        return fragment;
    }

    /**
     * Constructor
     */
    public MessageThreadFragment() {

        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_message_thread, container, false);

        // initialize base variables
        context = rootView.getContext();

        // layout variables
        fullLayout = (RelativeLayout) rootView.findViewById(R.id.full_layout);
        header = (RelativeLayout) fullLayout.findViewById(R.id.header_messages);


        /**
         * Initialize RecyclerView:
         */
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.message_threads);
        linearLayoutManager = new LinearLayoutManager(context);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Others
        messagesExplanation = (TextView) rootView.findViewById(R.id.messages_explanation);
        exampleIconLayout = (LinearLayout) rootView.findViewById(R.id.example_icons_layout);

        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(onRefreshListener);

        // return view
        return rootView;
    }

    /**
     * Pull-to-refresh asks the server for threads with this fragment as the callback. The spinner
     * keeps turning until onFinishGetMessageThreads clears it. Context is read when the refresh
     * fires, so onCreateView must have run first.
     */
    private SwipeRefreshLayout.OnRefreshListener onRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        public void onRefresh() {
            DWSMessages.setupGetMessageThreads(
                    context,
                    messageThreadFragment,
                    false);
        }
    };


    /**
     * Scroll the recycler view to the top.
     */
    public void scrollToTop() {
        // Both are still null before onCreateView, so a call made before the view exists does
        // nothing.
        if (linearLayoutManager != null && mRecyclerView != null)
            linearLayoutManager.scrollToPosition(0);
    }


    @Override
    public void onResume() {
        // Colours and the thread list are reapplied on every resume, so changes made while the tab
        // was hidden show up.
        super.onResume();

        // Update colors
        updateColors();

        // set Message Thread List and notify adapter data changed
        List<Object> messageThreads = MessageThreadManager.getMessageThreads();
        // A new adapter is built on every resume from a fresh database read, which also prunes
        // threads older than a week. The host activity must be a ZensarelActivity or this cast
        // fails.
        messageThreadAdapter = new MessageThreadAdapter(context, messageThreads, this, (ZensarelActivity) getActivity());
        mRecyclerView.setAdapter(messageThreadAdapter);

        // Message explanation should be visible if there aren't message threads
        setEmptyStateItemsVisibility(messageThreads.size());
    }


    /**
     * Sets up the empty state items
     *
     * @param count number of message threads
     */
    public void setEmptyStateItemsVisibility(int count) {
        // A count of zero shows the explanation and example icons; any positive count hides both.
        if (count > 0) {
            messagesExplanation.setVisibility(View.GONE);
            exampleIconLayout.setVisibility(View.GONE);
        } else {
            messagesExplanation.setVisibility(View.VISIBLE);
            exampleIconLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Updates the colors of the elements for this view.
     */
    public void updateColors() {
        // TODAYS_COLOR is read only when this runs, so the header and spinner follow a changed
        // value only after the next call, as on resume.
        header.setBackgroundColor(ZensarelActivity.TODAYS_COLOR);

        // Change Swipe Refresh Layout Colors
        swipeRefreshLayout.setColorSchemeColors(
                ZensarelActivity.TODAYS_COLOR,
                getResources().getColor(R.color.asbestos),
                ZensarelActivity.TODAYS_DARKER_COLOR,
                getResources().getColor(R.color.light_grey));
    }


    /*
     * For DWSMessages API call.
     */
    @Override
    public void onFinishCreateMessageThread(
            boolean isSuccessful,
            PlanMessageThread planMessageThread,
            IndividualMessageThread individualMessageThread) {
        if (isSuccessful) {
            Log.d(TAG, " got onFinishCreateMessageThread");
        }
    }


    @Override
    public void onFinishGetMessageThreads() {
        Log.d(TAG, " got onFinishGetMessageThreads");
        // Relies on onResume having created messageThreadAdapter. The existing adapter is updated
        // in place rather than replaced.
        List<Object> messageThreads = MessageThreadManager.getMessageThreads();
        messageThreadAdapter.updateMergedThreadsList(messageThreads);
        messageThreadAdapter.notifyDataSetChanged();

        // we call this as we finished getting all message threads from server
        swipeRefreshLayout.setRefreshing(false);

        // Message explanation should be visible if there aren't message threads
        setEmptyStateItemsVisibility(messageThreads.size());
    }


    @Override
    public void onFinishGetMessagesForThread(int count, boolean isPrevious) {
        Log.d(TAG, " got onFinishGetMessagesForThread");
    }

    @Override
    public void onFinishSendMessage(
            boolean isSuccessful,
            List<Message> messages) {
        if (isSuccessful) {
            Log.d(TAG, " got onFinishSendMessage");
        }
    }
}
