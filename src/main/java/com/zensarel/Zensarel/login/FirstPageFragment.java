package com.zensarel.Zensarel.login;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zensarel.Zensarel.R;

/**
 * First onboarding page: the app icon with a welcome title and text, on a light background (the
 * activity paints the page indicator circles asbestos for this page).
 */
public class FirstPageFragment extends Fragment {

    public FirstPageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_first_page, container, false);
    }
}
