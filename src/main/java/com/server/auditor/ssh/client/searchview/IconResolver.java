/*
 * Turns a dotted class name into a drawable resource id. It takes the segment after the last dot,
 * lowercases it with Locale.US and looks it up as a drawable in the app's package. getDrawableId
 * stores the given context in a static field that both private helpers then read, so they depend
 * on it being called first. A null context or name, or any thrown exception, yields 0.
 */
package com.server.auditor.ssh.client.searchview;

import android.content.Context;

import com.server.auditor.ssh.client.R;

import java.util.Locale;

public class IconResolver {

    private static Context appContext;

    public static int getDrawableId(Context context, String className) {
        if (className != null && context != null) {
            IconResolver.appContext = context;
            try {
                return getIconForClassName(className);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return 0;
        }
        return 0;
    }

    private static int getIconForClassName(String className) {
        int result;
        // With limit -1, trailing empty strings are kept, so "a.B" looks up "b" and "a.b." looks
        // up an empty name; split never returns an empty array.
        String[] parts = className.split("\\.", -1);
        if (parts.length > 0) {
            result = findDrawableByName(parts[parts.length-1]);
        } else {
            result = 0;
        }
        return result;
    }

    private static int findDrawableByName(String iconName) {
        // getIdentifier returns 0 when no drawable has that name, and 0 falls under the threshold
        // below, so unknown names get the blank icon rather than 0.
        int id = appContext.getResources().getIdentifier(
                iconName.toLowerCase(Locale.US),
                "drawable",
                appContext.getPackageName());
        // Identifiers below the application resource range fall back to the blank icon
        if (id < 0x7F000000)
            return R.drawable.blank;
        return id;
    }

}
