package com.zensarel.Zensarel.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.zensarel.Zensarel.R;
import com.zensarel.Zensarel.calendar.CalendarActivity;
import com.zensarel.Zensarel.login.setup_number.SetupNumberActivity;
import com.zensarel.async_http.DWSAccounts;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last onboarding page. Logs in with Facebook and signs the user in with the Facebook token;
 * DWSAccounts then calls back to open the calendar, or number setup when the user has no phone
 * number yet.
 */
public class LoginFragment extends Fragment {
    private static final String TAG = "LOGIN_FRAGMENT";
    /**
     * The application context, set in onCreateView. The sign-in answer can arrive after the page
     * has been detached, when getActivity() is null.
     */
    private Context context;
    /**
     * Inside the listener "this" is the listener, so this field is what gets passed as the
     * callback.
     */
    LoginFragment loginFragment = this;

    View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                Session session = Session.openActiveSession(context);
                JSONObject params = new JSONObject();
                params.put("facebook_token", session.getAccessToken());
                DWSAccounts.signinUser(params, loginFragment, context);
            } catch (FacebookException e) {
                Log.e(TAG, "Facebook login failed: " + e.getMessage());
                toastFacebookError();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        context = getActivity().getApplicationContext();

        rootView.findViewById(R.id.login_button).setOnClickListener(loginClickListener);

        return rootView;
    }

    /**
     * Same as CollectNumberFragment.switchToCalendarActivity: the task is replaced, and the
     * calendar asks whether to sync the device calendars.
     */
    public void switchToCalendarActivity() {
        Intent goToCalendarActivity = new Intent(context, CalendarActivity.class);
        goToCalendarActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        goToCalendarActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // We will ask if the user wants to change their calendar
        goToCalendarActivity.putExtra("prompt_calendar", true);

        context.startActivity(goToCalendarActivity);
    }

    /**
     * The task is replaced, so Back from number setup does not return to onboarding.
     */
    public void switchToSetupNumberActivity() {
        Intent goToSetupNumberActivity = new Intent(context, SetupNumberActivity.class);
        goToSetupNumberActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        goToSetupNumberActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        context.startActivity(goToSetupNumberActivity);
    }

    public void toastFacebookError() {
        Toast.makeText(context, context.getString(R.string.facebook_error), Toast.LENGTH_SHORT).show();
    }
}
