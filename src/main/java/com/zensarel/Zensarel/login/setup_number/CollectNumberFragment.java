/*
 * Runs the phone-number setup step. The user either skips straight to the calendar, or enters a
 * number that is sent to the server and then types the confirmation code sent for it. Each
 * dialog's handlers call DWSAccounts with this fragment as the callback, and the replies arrive in
 * the DWSAccountsInterface methods below. onFinishSendPhoneNumber opens the code dialog on
 * success, and onFinishVerifyPhoneNumber closes it and moves to the calendar on success; any
 * failure shows a toast chosen by the error code. The entered phoneNumber and the open
 * verifyDialog are kept in fields so the later steps can reuse them.
 */
package com.zensarel.Zensarel.login.setup_number;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zensarel.Zensarel.ZensarelApp;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.calendar.CalendarActivity;
import com.zensarel.Zensarel.utils.ViewMethods;
import com.zensarel.async_http.DWSAccounts;
import com.zensarel.async_http.DWSAccountsInterface;
import com.zensarel.async_http.DWSRestClient;

public class CollectNumberFragment extends Fragment implements DWSAccountsInterface {
    private static final String TAG = "COLLECT_NUMBER";
    /**
     * Set in onCreateView and used by every listener and callback to build dialogs and toasts, so
     * none of them may run before the view has been created.
     */
    Context context;
    /**
     * Built by the number dialog and reused unchanged by the confirmation step, so the code is
     * always checked against the number that was last sent.
     */
    String phoneNumber;
    /** The open confirmation code dialog, closed when verification succeeds. */
    Dialog verifyDialog;
    /**
     * Opens the number entry dialog. Its verify button sends the number and closes the dialog at
     * once, without waiting for the reply; what happens next is decided in
     * onFinishSendPhoneNumber.
     */
    View.OnClickListener enterNumberOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Touching outside the dialog cancels it the same way the cancel button does, except
            // that the keyboard is not explicitly hidden.
            dialog.setCanceledOnTouchOutside(true);

            dialog.setContentView(R.layout.dialog_enter_phone_number);
            final EditText input = (EditText) dialog.findViewById(R.id.phone_number_field);
            // The watcher formats digits as they are typed, so the text read on verify can contain
            // the separators it inserted.
            input.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

            TextView verifyTextView = (TextView) dialog.findViewById(R.id.verify_button);
            ViewMethods.colorButtonGrey(verifyTextView, context);

            final TextView countryCodeTextView = (TextView) dialog.findViewById(R.id.country_code);
            ViewMethods.colorButtonFill(countryCodeTextView, context);

            // Picking another country code is not supported yet
            countryCodeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getResources() throws IllegalStateException when the fragment is no longer
                    // attached to an activity; the toast is then skipped and only the stack trace
                    // is printed. Every toast in this class uses the same guard.
                    try {
                        Toast.makeText(context, getResources().getString(R.string.support_coming_soon), Toast.LENGTH_SHORT).show();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            });

            verifyTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The country code text is prefixed to the typed number with no separator; for
                    // example, if the code shows "+1" and the field holds "555-123-4567",
                    // phoneNumber becomes "+1555-123-4567".
                    phoneNumber = countryCodeTextView.getText() + input.getText().toString();
                    // Passes collectNumberFragment rather than this, because inside this anonymous
                    // listener this refers to the listener, not the fragment.
                    DWSAccounts.setupUpdatePhoneNumber(phoneNumber, context, collectNumberFragment);
                    dialog.cancel();
                }
            });

            TextView cancelTextView = (TextView) dialog.findViewById(R.id.cancel_button);
            ViewMethods.colorButtonGrey(cancelTextView, context);
            cancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    // The keyboard opened for the number field is hidden explicitly after the
                    // dialog goes away.
                    ZensarelApp.hideSoftKeyboard(getActivity());
                }
            });

            dialog.show();
        }
    };
    View.OnClickListener skipEnterOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Skipping stores no number and goes straight to the calendar with the same flags and
            // extra as a verified number.
            switchToCalendarActivity();
        }
    };
    /**
     * Lets the anonymous listeners pass the fragment itself as the DWSAccounts callback.
     */
    CollectNumberFragment collectNumberFragment = this; // Good to have a handle to this fragment

    /**
     * Factory method to create a new instance of this fragment.
     *
     * @return A new instance of CollectNumberFragment.
     */
    public static CollectNumberFragment newInstance() {
        CollectNumberFragment fragment = new CollectNumberFragment();
        return fragment;
    }

    public CollectNumberFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_collect_number, container, false);
        // Taken from the inflated view, which carries the hosting activity's context; all dialogs
        // are built on it.
        context = rootView.getContext();

        TextView enterNumberTextView = (TextView) rootView.findViewById(R.id.enter_number_button);
        enterNumberTextView.setOnClickListener(enterNumberOnClickListener);
        ViewMethods.colorButtonAccent(enterNumberTextView, context);

        TextView skipEnterTextView = (TextView) rootView.findViewById(R.id.skip_button);
        skipEnterTextView.setOnClickListener(skipEnterOnClickListener);
        ViewMethods.colorButtonAccent(skipEnterTextView, context);

        return rootView;
    }

    public void switchToCalendarActivity() {
        Context context = getActivity();
        Intent goToCalendarActivity = new Intent(context, CalendarActivity.class);
        // CLEAR_TASK together with NEW_TASK finishes the current task, so Back from the calendar
        // cannot return to this setup screen.
        goToCalendarActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goToCalendarActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // We will ask if the user wants to change their calendar
        goToCalendarActivity.putExtra("prompt_calendar", true);

        startActivity(goToCalendarActivity);
    }

    /**
     * Builds the confirmation code dialog. Confirming does not close it, so after a failure toast
     * the user can correct the code and retry. Only success closes it and navigates away.
     */
    private void showVerifyNumberDialog() {
        final Dialog dialog = new Dialog(context);
        // Kept so onFinishVerifyPhoneNumber can close this dialog; each call replaces the
        // reference with the newest dialog.
        verifyDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        dialog.setContentView(R.layout.dialog_verify_phone_number);
        final EditText input = (EditText) dialog.findViewById(R.id.confirmation_code_field);

        TextView verifyTextView = (TextView) dialog.findViewById(R.id.confirm_button);
        ViewMethods.colorButtonGrey(verifyTextView, context);
        verifyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String confirmation_code = input.getText().toString();
                // Sends the phoneNumber field saved by the number dialog, not anything typed in
                // this dialog, together with the code.
                DWSAccounts.setupVerifyPhoneNumber(phoneNumber, confirmation_code, context, collectNumberFragment);
            }
        });

        TextView cancelTextView = (TextView) dialog.findViewById(R.id.close_button);
        ViewMethods.colorButtonGrey(cancelTextView, context);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                ZensarelApp.hideSoftKeyboard(getActivity());
            }
        });

        dialog.show();
    }

    @Override
    public void onFinishSendPhoneNumber(boolean success, int code) {
        // Only success opens the code dialog; any failure leaves the user on this screen to enter
        // a number again.
        if (success) {
            showVerifyNumberDialog();
        } else {
            // BAD_PHONE_NUMBER gets its own message; every other failure code falls back to the
            // general error text.
            if (code == DWSRestClient.BAD_PHONE_NUMBER) {
                try {
                    Toast.makeText(context, getResources().getString(R.string.bad_phone_number), Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    Toast.makeText(context, getResources().getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onFinishHasPhoneNumber(boolean success, boolean has_phone_number) {

    }

    @Override
    public void onFinishVerifyPhoneNumber(boolean success, int code) {
        Log.i(TAG, "Got onFinishVerifyPhoneNumber Success: " + success + " Code: " + code);
        if (success) {
            verifyDialog.dismiss();
            switchToCalendarActivity();
        } else {
            // Failures leave the code dialog open; the toast tells whether the code was wrong, the
            // number was unknown to the server, or something else failed.
            if (code == DWSRestClient.BAD_VERIFICATION_CODE) {
                try {
                    Toast.makeText(context, getResources().getString(R.string.bad_verification_code), Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else if (code == DWSRestClient.USER_PHONE_NUMBER_NOT_FOUND) {
                try {
                    Toast.makeText(context, getResources().getString(R.string.phone_number_not_found), Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else {
                // General error, don't do any specific error handling
                try {
                    Toast.makeText(context, getResources().getString(R.string.general_error), Toast.LENGTH_SHORT).show();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
