/*
 * Wraps a fragment's content view inside the content frame of an inflated layout, then either
 * stretches the frame to full width or hands it to LayoutUtils for device-dependent width and a
 * fade-in, chosen by a fragment argument.
 */
package com.server.auditor.ssh.client.fragments.base;

import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.BaseFabFragment;

public abstract class BaseLayoutFragment extends BaseFabFragment {

    protected View wrapInLayout(View viewToWrap, int layoutLayoutResId) {
        View rootView = View.inflate(getActivity(), layoutLayoutResId, null);
        ViewGroup contentFrame = (ViewGroup) rootView.findViewById(R.id.content_frame);
        contentFrame.addView(viewToWrap);

        // Missing arguments or a false flag take the styled path; only a true without_bg flag
        // gives plain full width with no animation.
        if (getArguments() != null && getArguments().getBoolean("without_bg")) {
            ViewGroup.LayoutParams params = contentFrame.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            contentFrame.setLayoutParams(params);
        } else {
            LayoutUtils.applyLayoutWidth(rootView, contentFrame);
            LayoutUtils.applyFadeInAnimation(rootView);
        }

        return rootView;
    }

}
