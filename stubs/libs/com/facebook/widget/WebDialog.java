// Stand-in for the Facebook SDK's WebDialog (no Facebook service here). The requests dialog is a
// plain dialog with the message and Send / Cancel buttons. Send reports a "request" id made here;
// Cancel (button or back) reports a FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private static int requestCount = 0;

    private WebDialog(Context context, String message, final OnCompleteListener listener) {
        super(context);
        setTitle("Facebook");

        TextView text = new TextView(context);
        text.setText(message);
        Button send = new Button(context);
        send.setText("Send");
        Button cancel = new Button(context);
        cancel.setText("Cancel");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(send);
        layout.addView(cancel);
        setContentView(layout);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    Bundle values = new Bundle();
                    values.putString("request", nextRequestId());
                    listener.onComplete(values, null);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onComplete(null, new FacebookOperationCanceledException("User canceled the request"));
                }
            }
        });
    }

    /**
     * The id is the current time in milliseconds with the running count appended as text, so a
     * millisecond value M and a third request give M followed by "3".
     */
    private static synchronized String nextRequestId() {
        requestCount++;
        return System.currentTimeMillis() + "" + requestCount;
    }

    public static class RequestsDialogBuilder {

        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        /**
         * The session argument is ignored in this stub, whereas the SDK's builder uses the session
         * to authorise the dialog, so an unopened or null session still builds a dialog here.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.params = params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, params == null ? null : params.getString("message"), listener);
        }
    }
}
