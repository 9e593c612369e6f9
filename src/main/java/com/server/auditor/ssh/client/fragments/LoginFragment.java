/*
 * Drawer screen with two buttons that both start LoginActivity for a result, differing only in the
 * action string set on the intent. It also supplies its title and icon through TitleIconProvider.
 * The result goes to the hosting activity and not to this fragment, because the activity starts
 * the request.
 */
package com.server.auditor.ssh.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.LoginActivity;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.interfaces.TitleIconProvider;

/**
 * Account entry of the drawer while nobody is logged in: opens the login or the sign-up screen.
 */
public class LoginFragment extends Fragment implements TitleIconProvider {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.login_fragment, container, false);
        view.findViewById(R.id.login_button).setOnClickListener(createStartListener("sa_action_login"));
        view.findViewById(R.id.registration_button).setOnClickListener(createStartListener("sa_action_registration"));
        return view;
    }

    /**
     * Started from the activity with request code 1, which the drawer activity answers by opening
     * the account screen after a successful login.
     */
    private View.OnClickListener createStartListener(final String action) {
        // Each button gets its own listener instance that holds its action.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                intent.setAction(action);
                // The activity is looked up at click time, not when the listener is created.
                getActivity().startActivityForResult(intent, 1);
            }
        };
    }

    @Override
    public int getTitleRes() {
        return R.string.login_fragment_title;
    }

    @Override
    public int getIconRes() {
        return R.drawable.menu_profile;
    }
}
