/*
 * Controls the terminal's tab strip. It binds a TabLayout to a view pager, colours it for the
 * theme, and shows or hides two views together: the panel view and a separate tabs container. The
 * visibility mode string is stored by setVisibilityMode and only read by applyVisibilityMode.
 * setVisibilityMode must therefore run first, or applyVisibilityMode throws a
 * NullPointerException. In "show_time" mode the panel fades out through animateHide.
 * setPanelVisibility cancels that fade before it applies its own visibility. The quick connect
 * control is a TextView whose text is replaced by an icon span.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.tabs;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SessionStorage;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;

public class TerminalTabsController {
    private final Context context;
    private final View panelView;
    private final TabLayout tabLayout;
    private TextView quickConnectView;
    private String visibilityMode;
    private View tabsContainer;

    /**
     * The quick connect view is always made visible. When SessionStorage reports that sync is not
     * enabled, both the panel and the container start out GONE.
     */
    public TerminalTabsController(Context context, View panelView, View tabsContainer) {
        this.context = context;
        this.panelView = panelView;
        this.tabLayout = (TabLayout) this.panelView.findViewById(R.id.terminal_tab_layout);
        this.quickConnectView = (TextView) this.panelView.findViewById(R.id.terminal_quick_connect);
        quickConnectView.setVisibility(View.VISIBLE);
        this.tabsContainer = tabsContainer;

        if (!SessionStorage.getInstance().isSyncEnabled()) {
            panelView.setVisibility(View.GONE);
            this.tabsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Any exception from setupWithViewPager is caught and printed here. attachScrollableViewPager
     * makes the same call but lets exceptions propagate.
     */
    public void attachViewPager(ViewPager viewPager) {
        try {
            tabLayout.setupWithViewPager(viewPager);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void attachScrollableViewPager(ScrollableViewPager scrollableViewPager) {
        tabLayout.setupWithViewPager(scrollableViewPager);
    }

    /**
     * Only the exact string "Material Light" selects the light colours; every other value keeps
     * the dark ones, and a null value throws. The quick connect icon runs opposite to the theme,
     * so the dark theme gets the light icon.
     */
    public void applyTheme(String themeColor) {
        int bgColor = ContextCompat.getColor(context, R.color.additional_keyboard_background_color_dark);
        int mainColor = ContextCompat.getColor(context, R.color.terminal_tabs_text_color_dark_style);
        int mainColorSelected = ContextCompat.getColor(context, R.color.terminal_tabs_selected_text_color_dark_style);

        int quickConnectIconId = R.drawable.ic_quickconnect_light;
        if (themeColor.equals("Material Light")) {
            bgColor = ContextCompat.getColor(context, R.color.additional_keyboard_background_color_light);
            mainColor = ContextCompat.getColor(context, R.color.terminal_tabs_text_color_light_style);
            mainColorSelected = ContextCompat.getColor(context, R.color.terminal_tabs_selected_text_color_light_style);

            quickConnectIconId = R.drawable.ic_quickconnect_dark;
        }

        panelView.setBackgroundColor(bgColor);
        tabLayout.setTabTextColors(mainColor, mainColorSelected);
        tabLayout.setSelectedTabIndicatorColor(mainColorSelected);
        setIcon(quickConnectView, quickConnectIconId);
    }

    public void setVisibilityMode(String mode) {
        visibilityMode = mode;
    }

    /**
     * getTabAt returns null for an index outside the tab count, so tabNumber must be a valid tab
     * index or select() throws a NullPointerException.
     */
    public void selectTab(int tabNumber) {
        TabLayout.Tab tab = tabLayout.getTabAt(tabNumber);
        tab.select();
    }

    /**
     * The listener is detached before the animation is cleared. This stops the end callback from
     * animateHide from later setting the panel to GONE, which would override the visibility
     * applied here.
     */
    public void setPanelVisibility(int visibility) {
        if (panelView.getAnimation() != null) {
            panelView.getAnimation().setAnimationListener(null);
            panelView.clearAnimation();
        }

        panelView.setVisibility(visibility);
        // Only GONE and VISIBLE are mirrored onto the container. INVISIBLE changes the panel alone
        // and leaves the container unchanged.
        if (visibility == View.GONE) {
            tabsContainer.setVisibility(View.GONE);
        } else if (visibility == View.VISIBLE) {
            tabsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This reads the container, not the panel. During the fade from animateHide the panel is still
     * VISIBLE but this returns false.
     */
    public boolean isPanelVisible() {
        return tabsContainer.getVisibility() == View.VISIBLE;
    }

    /**
     * Any mode other than "show_always" or "show_time", including an unknown string, hides both
     * views at once.
     */
    public void applyVisibilityMode() {
        if (visibilityMode.equals("show_always")) {
            panelView.setVisibility(View.VISIBLE);
            tabsContainer.setVisibility(View.VISIBLE);
        } else if (visibilityMode.equals("show_time")) {
            animateHide();
        } else {
            panelView.setVisibility(View.GONE);
            tabsContainer.setVisibility(View.GONE);
        }
    }

    /**
     * The container is hidden immediately, while the panel stays VISIBLE long enough to fade. It
     * becomes GONE only when the animation ends.
     */
    public void animateHide() {
        panelView.setVisibility(View.VISIBLE);
        tabsContainer.setVisibility(View.GONE);

        AlphaAnimation visibleAlphaAnim = (AlphaAnimation) AnimationUtils.loadAnimation(context, R.anim.alpha_terminal_tab_out_animation);
        visibleAlphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                panelView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        panelView.startAnimation(visibleAlphaAnim);
    }

    public void setQuickConnectListener(View.OnClickListener listener) {
        quickConnectView.setOnClickListener(listener);
    }

    /**
     * The one-character "g" is a placeholder. The ImageSpan covers its range from 0 to 1, so the
     * drawable is shown in place of the letter.
     */
    private void setIcon(TextView textView, @DrawableRes int icon) {
        ImageSpan imageSpan = new ImageSpan(context, icon);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder("g");
        spannableStringBuilder.setSpan(imageSpan, 0, 1, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);
    }
}
