/*
 * Displays a single drawable resource as the whole dialog content and closes on tap.
 */
package com.server.auditor.ssh.client.fragments.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

/**
 * Shows a feature screenshot (argument "extra_image_id") over the whole dialog; a tap closes it.
 */
public class ScreenshotDialogFragment extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the title bar; this has to happen before the dialog's content is set, which is
        // why it runs here in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ImageView imageView = new ImageView(getActivity());
        // Lets the image view resize to the drawable's aspect ratio instead of leaving empty space
        // around it.
        imageView.setAdjustViewBounds(true);
        // Bundle.getInt returns 0 when the key is absent.
        imageView.setImageResource(getArguments().getInt("extra_image_id"));
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return imageView;
    }
}
