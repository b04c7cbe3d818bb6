package com.zensarel.Zensarel.messages;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.zensarel.Zensarel.ZensarelActivity;
import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.activeandroid_db.Me;
import com.zensarel.imageloader.ImageLoader;

import java.util.List;

/**
 * RecyclerView Adapter for the messages of a thread.
 *
 */
public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final String TAG = "MESSAGES_ADAPTER";

    public static final int MY_MESSAGE = 0;
    public static final int FRIEND_MESSAGE = 1;

    private Context mContext;
    private Me me;
    private List<Message> messageList;
    private static final int CORNER_RADIUS_DP = 8;
    private static int CORNER_RADIUS_PX;

    /**
     * Constructor
     */
    public MessagesAdapter(Context mContext, List<Message> messages) {
        // The constructor also loads the single Me row. Both view typing and binding compare
        // against me.user, so that row must exist.
        this.mContext = mContext;
        this.messageList = messages;

        // Corner radius
        this.mContext = mContext;
        // This static field is overwritten by each new adapter and read by MyMessageViewHolder, so
        // an adapter must be built before any holder. For example, 8 dp is 16 px at density 2.
        CORNER_RADIUS_PX = ZensarelApp.convertToPx(CORNER_RADIUS_DP, mContext);

        // Get Me
        me = (Me) new Select().from(Me.class).executeSingle();
    }


    /**
     * Nothing is notified here, so the caller must notify the adapter after swapping the list.
     */
    public void updateMessagesList(List<Message> messages) {
        this.messageList = messages;
    }


    /**
     * Inserts the message at position 0 and notifies the adapter of the insertion
     *
     * @param message
     */
    public void addToEnd(Message message) {
        // Despite the name, the message goes to index 0, which this adapter treats as the newest
        // end. The list must be non-null and mutable.
        messageList.add(0, message);
        notifyItemInserted(0);
    }


    /**
     * Returns whether the {@link ViewHolder} for that view
     * in the RecyclerView is for a MY_MESSAGE or a FRIEND_MESSAGE
     * view.
     *
     * @param position
     * @return
     */
    @Override
    public int getItemViewType(int position) {
        Message message = messageList.get(position);

        // This must stay the same test as in onBindViewHolder, or the holder cast there fails.
        return (message.user.user_id == me.user.user_id) ? MY_MESSAGE : FRIEND_MESSAGE;
    }

    /**
     * Inflates the view for each of the ViewHolders.
     *
     * @param parent
     * @param viewType
     * @return
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // init the appropriate ViewHolder for viewType
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case MY_MESSAGE:
                viewHolder = new MyMessageViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(MyMessageViewHolder.LAYOUT, parent, false), me);
                break;
            case FRIEND_MESSAGE:
                viewHolder = new FriendMessageViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(FriendMessageViewHolder.LAYOUT, parent, false));
                break;
            // getItemViewType returns only the two constants. Anything else falls back to the
            // friend layout.
            default:
                Log.e(TAG, "Made it to the default in onCreateViewHolder");
                viewHolder = new FriendMessageViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(FriendMessageViewHolder.LAYOUT, parent, false));
                break;
        }

        return viewHolder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Message message = messageList.get(position);

        // If the ViewHolder is a MyMessageView, then we have to cast it
        // as a MyMessageViewHolder for data binding.
        if (message.user.user_id == me.user.user_id) {
            // This cast holds only because the view type was chosen by the same user_id test.
            MyMessageViewHolder myMessageViewHolder = (MyMessageViewHolder) viewHolder;

            // Set time text
            myMessageViewHolder.timeSentView
                    .setText(ZensarelApp.getMessageTimeFromMillisecondsTime(
                            message.getShiftedMilliseconds()));

            // Set message text
            myMessageViewHolder.myMessage.setText(message.message);

        // If the ViewHolder is a FriendMessageViewHolder, then we have to cast it
        // as a FriendMessageViewHolder for data binding.
        } else {
            FriendMessageViewHolder friendMessageViewHolder = (FriendMessageViewHolder) viewHolder;

            // Set time text
            friendMessageViewHolder.timeSentView
                    .setText(ZensarelApp.getMessageTimeFromMillisecondsTime(
                            message.getShiftedMilliseconds()));

            // Set message text and friend name text
            friendMessageViewHolder.friendMessage.setText(message.message);
            // The friend's name and image are set on every bind, since a recycled holder may have
            // shown another sender.
            friendMessageViewHolder.friendName.setText(message.user.first_name + " " + message.user.last_name);


            // SET FRIEND IMAGE
            ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(message.user.facebook_id),
                    friendMessageViewHolder.friendImageView, true, false);
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty here, but the other methods still require a list.
        return messageList == null ? 0 : messageList.size();
    }


    /**
     * ViewHolder for a message sent by the Me user.
     * LAYOUT must be defined for instantiating new ViewHolders
     * in onCreateViewHolder.
     */
    public static class MyMessageViewHolder extends RecyclerView.ViewHolder {

        public static int LAYOUT = R.layout.messages_my_message;

        // This will be updated with the Me user's face
        public ImageView myImageView;

        // This will be updated with the message chat
        public TextView myMessage;

        // This will be updated with the time sent
        public TextView timeSentView;

        // Root view of the item
        public RelativeLayout relativeLayout;

        /**
         * Constructor
         */
        public MyMessageViewHolder(View itemView, Me me) {
            super(itemView);

            // Set up views
            relativeLayout = (RelativeLayout) itemView;
            myMessage = (TextView) itemView.findViewById(R.id.message_text);

            // Load Me user's image
            myImageView = (ImageView) itemView.findViewById(R.id.my_image);
            // The Me image and bubble colour are set once, when the holder is created, not on
            // bind. Recycled holders keep the TODAYS_COLOR in effect at creation.
            ZensarelApp.imageLoader.DisplayImage(ImageLoader.generateFacebookURL(me.user.facebook_id),
                    myImageView, true, false);

            timeSentView = (TextView) itemView.findViewById(R.id.message_time_text);

            // COLOR: message background uses today's color with rounded corners
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(ZensarelActivity.TODAYS_COLOR);
            // This reads the static radius set by the most recently constructed adapter.
            drawable.setCornerRadius(CORNER_RADIUS_PX);
            myMessage.setBackground(drawable);
        }
    }


    /**
     * ViewHolder for a message sent by a friend.
     * LAYOUT must be defined for instantiating new ViewHolders
     * in onCreateViewHolder.
     */
    public static class FriendMessageViewHolder extends RecyclerView.ViewHolder {

        public static int LAYOUT = R.layout.messages_friend_message;

        // This will be updated with the Friend's face
        public ImageView friendImageView;

        // This will be updated with the message chat
        public TextView friendMessage;

        // This will be updated with the friend's name
        public TextView friendName;

        // This will be updated with the time sent
        public TextView timeSentView;

        // Root view of the item
        public RelativeLayout relativeLayout;

        /**
         * Constructor
         */
        public FriendMessageViewHolder(View itemView) {
            super(itemView);

            // Set up views
            relativeLayout = (RelativeLayout) itemView;
            friendName = (TextView) itemView.findViewById(R.id.friend_name);
            friendMessage = (TextView) itemView.findViewById(R.id.message_text);
            friendImageView = (ImageView) itemView.findViewById(R.id.friend_image);

            timeSentView = (TextView) itemView.findViewById(R.id.message_time_text);
        }
    }
}
