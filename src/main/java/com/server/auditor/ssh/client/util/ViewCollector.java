/*
 * Walks a view tree depth-first and collects every descendant whose class is clz or a subclass of
 * it, in pre-order. The root group itself is never tested.
 */
package com.server.auditor.ssh.client.util;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

public class ViewCollector {
    public static <V extends View> Collection<V> collectChildViews(ViewGroup vg, Class<V> clz) {
        final Collection<V> children = new ArrayList<>();
        return collectChildViewsInto(vg, clz, children);
    }

    private static <V extends View> Collection<V> collectChildViewsInto(ViewGroup vg,
                                                                        Class<V> clz,
                                                                        Collection<V> children) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            final View child = vg.getChildAt(i);
            // The unchecked cast is backed by this isAssignableFrom test. A ViewGroup that matches
            // is both collected and descended into.
            if (clz.isAssignableFrom(child.getClass())) {
                children.add((V) child);
            }

            if (child instanceof ViewGroup) {
                collectChildViewsInto((ViewGroup) child, clz, children);
            }
        }

        return children;
    }
}
