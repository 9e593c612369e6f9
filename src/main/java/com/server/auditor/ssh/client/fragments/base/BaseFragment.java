/*
 * Gives subclasses one call that places their content view into the shared wrapper layout through
 * wrapInLayout from BaseLayoutFragment.
 */
package com.server.auditor.ssh.client.fragments.base;

import android.view.View;

import com.server.auditor.ssh.client.R;

/**
 * Full-screen fragment whose content is shown inside the shared content frame layout.
 */
public abstract class BaseFragment extends BaseLayoutFragment {

    /**
     * Subclasses can override this to prepare the view first and then call it, as the editor base
     * does with its background.
     */
    protected View wrapContentView(View view) {
        return wrapInLayout(view, R.layout.wrapped_content_layout);
    }
}
