/*
 * Subclasses supply the string resource used as the screen's subtitle.
 */
package com.server.auditor.ssh.client.fragments.base;

/**
 * Details screen of one host or host entry.
 */
public abstract class BaseHostFragment extends BaseFragment {

    public abstract int getSubtitleResId();
}
