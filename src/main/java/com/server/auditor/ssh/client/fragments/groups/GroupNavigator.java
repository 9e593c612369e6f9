/*
 * Draws a breadcrumb row of nested groups in a horizontal scroll view placed at the top of a
 * container. setCurrentGroup follows parent links in the group database to build a root-first list
 * of ids, then rebuildPath lays out a root header followed by a separator and a header for each
 * group. Every header shares the caller's click listener and carries a ConnectionListItem tag, so
 * navigation itself is done by the caller. At the root the scroll view is removed unless root mode
 * is on, in which case only the root header is shown. navigateUp works by clicking the parent's
 * header.
 */
package com.server.auditor.ssh.client.fragments.groups;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AdapterRegistry;
import com.server.auditor.ssh.client.database.adapters.GroupDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.models.holders.ConnectionListItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GroupNavigator {
    private final Context context;
    /**
     * Ids ordered from the top-level ancestor down to the current group.
     */
    private final LinkedList<Long> groupPath = new LinkedList<>();
    private View.OnClickListener clickListener;
    /**
     * When true, the path stays visible at the root and labels it as root groups, not all hosts.
     */
    private boolean rootMode = false;

    private final GroupDBAdapter groupDbAdapter;
    private final ViewGroup container;
    private final LinearLayout pathItemsLayout;
    private final View scrollView;

    public GroupNavigator(Context context, ViewGroup container, View.OnClickListener clickListener) {
        this.context = context;
        this.container = container;

        // View.inflate with a root attaches the layout to the container and returns the container,
        // so the lookups below search the whole container.
        View v = View.inflate(context, R.layout.path_view, container);
        pathItemsLayout = (LinearLayout) v.findViewById(R.id.path_items_lin_lay);
        scrollView = v.findViewById(R.id.host_group_path_horizontal_ScrollView);
        scrollView.setVisibility(View.VISIBLE);
        this.clickListener = clickListener;
        groupDbAdapter = AdapterRegistry.getInstance().getGroupDBAdapter();
        // Must run after scrollView is found, because every transition animator targets it.
        setupTransitions(container);
    }

    public void setRootMode(boolean rootMode) {
        this.rootMode = rootMode;
    }

    public void setCurrentGroup(final Long currentGroupId) {
        // Null and -1 both mean the root.
        if (currentGroupId == null || currentGroupId == -1) {
            if (pathItemsLayout != null) {
                if(scrollView.getParent() != null) {
                    if(!rootMode) {
                        // Removing the scroll view runs the disappearing transition, whose end
                        // listener empties the path items.
                        container.removeView(scrollView);
                    }
                }
            }
            groupPath.clear();
            // In root mode execution continues with a null id, which clears the path and leaves a
            // single root header drawn as the current one.
            if (!rootMode) {
                return;
            }
        }
        buildPathIds(currentGroupId);
        rebuildPath();
    }

    public boolean navigateUp() {
        boolean up = true;
        if (!(groupPath.size() == 0)) {
            // The row holds the root header and then separator and header pairs, so n groups give
            // 2n+1 children and at least one group gives three or more. For example, Root ❯ A ❯ B
            // has five children, and index 2 is A. Returns false once a click was sent, and true
            // when there is nothing above.
            if (!(pathItemsLayout.getChildCount() < 3)) {
                // Skip the current group's header and its separator to reach the parent's header
                View final_result = pathItemsLayout.getChildAt(pathItemsLayout.getChildCount() - 3);
                final_result.performClick();
                up = false;
            }
        }

        return up;
    }

    private void rebuildPath() {
        List<GroupDBModel> pathGroups = getPathGroups();

        if (context != null && pathItemsLayout != null) {
            pathItemsLayout.removeAllViews();
            // The root header counts as last, and is styled as current, only when the path holds
            // no groups.
            pathItemsLayout.addView(createHeaderView(null, pathGroups.size() < 1));
            for (int i = 0, length = pathGroups.size(); i < length; i++) {
                GroupDBModel groupDBModel = pathGroups.get(i);
                View headerView = createHeaderView(groupDBModel, i == length - 1);
                pathItemsLayout.addView(createSeparatorView());
                pathItemsLayout.addView(headerView);
                // One scroll animation toward the layout's width starts for each group, to bring
                // the end of the row into view.
                ObjectAnimator animator = ObjectAnimator.ofInt(scrollView, "scrollX", pathItemsLayout.getWidth());
                animator.start();
            }
            // The view is re-added at index 0 so the path sits above the grid; this runs the
            // appearing transition.
            if (scrollView.getParent() == null) {
                container.addView(scrollView, 0);
            }
        }
    }

    /**
     * Appearing fades alpha from 0.5 to 1 and scales height from 0 to full over 300 ms;
     * disappearing runs the reverse. Neither has a start delay.
     */
    private void setupTransitions(ViewGroup container) {
        LayoutTransition transition = new LayoutTransition();
        AnimatorSet appearAnimatorSet = new AnimatorSet();
        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(scrollView, "alpha", 0.5f, 1f);
        ObjectAnimator scaleXIn = ObjectAnimator.ofFloat(scrollView, "scaleY", 0.0f, 1f);
        appearAnimatorSet.setDuration(300).playTogether(alphaIn, scaleXIn);
        transition.setAnimator(LayoutTransition.APPEARING, appearAnimatorSet);

        AnimatorSet disappearAnimatorSet = new AnimatorSet();
        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(scrollView, "alpha", 1f, 0.5f);
        ObjectAnimator scaleXOut = ObjectAnimator.ofFloat(scrollView, "scaleY", 1f, 0f);
        disappearAnimatorSet.setDuration(300).playTogether(alphaOut, scaleXOut);
        disappearAnimatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the headers once the view has gone means a later re-add starts from an
                // empty row.
                if (pathItemsLayout != null) {
                    pathItemsLayout.removeAllViews();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        transition.setAnimator(LayoutTransition.DISAPPEARING, disappearAnimatorSet);

        transition.setStartDelay(LayoutTransition.APPEARING, 0);
        transition.setStartDelay(LayoutTransition.DISAPPEARING, 0);

        container.setLayoutTransition(transition);
    }

    private List<GroupDBModel> getPathGroups() {
        List<GroupDBModel> list = new ArrayList<>();

        // Makes one database lookup for each id in the path, in the same root-first order.
        for (Long i : groupPath) {
            list.add(AdapterRegistry.getInstance().getGroupDBAdapter().getItemByLocalId(i.longValue()));
        }

        return list;
    }

    /**
     * Prepending each id while walking up the parent links gives a root-first order. For example,
     * C under B under A gives [A, B, C]. The walk stops when a parent is null or a lookup fails.
     */
    private void buildPathIds(Long groupId) {
        groupPath.clear();

        if (groupId != null) {
            while (groupId != null) {
                groupPath.add(0, groupId);

                GroupDBModel groupDBModel = groupDbAdapter.getItemByLocalId(groupId);
                groupId = groupDBModel != null ? groupDBModel.getParentGroupId() : null;
            }
        }
    }

    /**
     * A null group is the root header. In root mode it shows the root-groups label, in accent
     * color unless it is the current level and gray if it is. Otherwise it shows all hosts, always
     * in accent. Groups with an empty title get the default string with no color set; titled
     * groups are accent, or gray when they are the current group.
     */
    private View createHeaderView(GroupDBModel group, boolean last) {
        View v = View.inflate(context, R.layout.item_header_groups_path, null);
        if (group == null) {
            if(rootMode) {
                TextView textView = (TextView) (v.findViewById(R.id.header_text));
                textView.setText(R.string.root_groups);
                if (!last) {
                    textView.setTextColor(context.getResources().getColor(R.color.accent));
                } else {
                    textView.setTextColor(context.getResources().getColor(R.color.sa_darker_gray));
                }
            } else {
                TextView textView = (TextView) (v.findViewById(R.id.header_text));
                textView.setText(R.string.all_hosts);
                textView.setTextColor(context.getResources().getColor(R.color.accent));
            }
        } else {
            if (TextUtils.isEmpty(group.getTitle())) {
                TextView textView = (TextView) (v.findViewById(R.id.header_text));
                textView.setText(R.string.default_string);
            } else {
                TextView textView = (TextView) (v.findViewById(R.id.header_text));
                textView.setText(group.getTitle());
                textView.setTypeface(null, Typeface.NORMAL);
                if (!last) {
                    textView.setTextColor(context.getResources().getColor(R.color.accent));
                } else {
                    textView.setTextColor(context.getResources().getColor(R.color.sa_darker_gray));
                }
            }
        }

        ConnectionListItem node = new ConnectionListItem();
        v.setOnClickListener(clickListener);
        // Only group headers get an itemId; the root header's tag keeps its default value.
        if (group != null) {
            node.itemId = group.getIdInDatabase();
        }
        v.setTag(node);

        return v;
    }

    private View createSeparatorView() {
        // Separators reuse the header layout but are not clickable and have no tag. navigateUp
        // depends on them alternating with the headers.
        View view = View.inflate(context, R.layout.item_header_groups_path, null);
        view.setClickable(false);
        TextView textView = (TextView) view.findViewById(R.id.header_text);
        textView.setText("❯");
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setTextColor(context.getResources().getColor(R.color.accent));

        // Requires the context to be an Activity. Ten dp of vertical padding is turned into pixels
        // using the density, so a density of 2.0 gives 20 px.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        int paddingInDp = 10;
        textView.setPadding(0, (int) (paddingInDp * density), 0, (int) (paddingInDp * density));
        return view;
    }
}
