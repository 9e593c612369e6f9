/*
 * Gives key TextViews the light or dark look and sets what each key shows. The same style test
 * picks both the colours and the icon map, so a key's icon always matches its theme. setKeyLabel
 * attaches a KeyTag, from which click handlers can read the key's name and position back off the
 * view.
 */
package com.server.auditor.ssh.client.ssh.terminal.bottompanel.additionalkeyboard;

import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

import java.util.HashMap;

/**
 * Styles and labels key views. Style names ending in "Light" ("Material Light", "Non Terminal
 * Light") get the light look, any other the dark one.
 */
public final class KeyLabelUtils {

    private KeyLabelUtils() {
    }

    /**
     * Text colour and background selector come from one light/dark decision, so they always match;
     * "Material Light" gives the light pair.
     */
    public static void applyTheme(String style, TextView key) {
        boolean light = isLight(style);
        key.setTextColor(ContextCompat.getColor(key.getContext(), light
                ? R.color.additional_keyboard_btn_text_color_light : R.color.additional_keyboard_btn_text_color_dark));
        key.setBackgroundResource(light
                ? R.drawable.additional_keyboard_key_selector_light : R.drawable.additional_keyboard_key_selector_dark);
    }

    /**
     * Shows the key's icon when it has one, else its name, and tags the view with both.
     */
    public static void setKeyLabel(String style, TextView key, String name, int position) {
        // The lookup uses the exact key name, so "Backspace" in a light style gets the light
        // backspace drawable.
        HashMap<String, Integer> icons = isLight(style) ? DefaultShortcuts.lightIcons : DefaultShortcuts.darkIcons;
        if (icons.containsKey(name)) {
            setKeyIcon(key, icons.get(name));
        } else {
            key.setText(name);
        }
        // The tag is set in both branches, so an icon key still carries its name.
        key.setTag(new KeyTag(position, name));
    }

    /**
     * The icon covers a one-character placeholder, so only the icon shows.
     */
    public static void setKeyIcon(TextView key, int icon) {
        SpannableStringBuilder builder = new SpannableStringBuilder("g");
        // The span covers 0 to 1, the whole one-character text; EXCLUSIVE_EXCLUSIVE keeps the span
        // from spreading to text inserted at either edge.
        builder.setSpan(new ImageSpan(key.getContext(), icon), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        key.setText(builder, TextView.BufferType.SPANNABLE);
    }

    private static boolean isLight(String style) {
        // A null style counts as dark, and the test is case-sensitive, so "material light" is also
        // dark.
        return style != null && style.endsWith("Light");
    }
}
