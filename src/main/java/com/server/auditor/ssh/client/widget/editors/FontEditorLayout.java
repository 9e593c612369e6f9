/*
 * An editor row that shows a connection's color scheme and font size as "scheme/size" on a button,
 * and opens FontSettingsFragment when clicked. Both setConfig and setFragmentAndGroup must be
 * called first. Values the connection sets itself are drawn in the normal color. Missing values
 * are replaced by a default and drawn in the hint color. The defaults come from the group, looked
 * up by its database id, and otherwise from shared preferences. Saving in the fragment writes both
 * values into the config and redraws the button.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valmenex.terminal.settings.ColorSchemes;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.fragments.editors.pickers.FontSettingsFragment;
import com.server.auditor.ssh.client.models.properties.ConnectionProperties;

public class FontEditorLayout extends LinearLayout {

    private Context context;
    private LinearLayout container;

    private FragmentManager fragmentManager;
    private ConnectionProperties config;
    private GroupDBModel group;

    private Button fontButton;

    private SharedPreferences preferences;

    public FontEditorLayout(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public FontEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public FontEditorLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        container = (LinearLayout) inflater.inflate(R.layout.font_editor_item_layout, this);
        fontButton = (Button) container.findViewById(R.id.font_settings_button);
        final ClickHandler clickHandler = new ClickHandler();
        container.setOnClickListener(clickHandler);
        fontButton.setOnClickListener(clickHandler);
        preferences  = PreferenceManager.getDefaultSharedPreferences(context);

    }

    public void setFragmentAndGroup(FragmentManager fragmentManager, final GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    public <T extends ConnectionProperties> void setConfig(T config) {
        this.config = config;
    }

    /**
     * The callback writes the saved values into the config before redrawing, so
     * setFontSizeAndColor sees them as the connection's own values.
     */
    private void showFontDialog() {
        FontSettingsFragment.SaveCallback callback = new FontSettingsFragment.SaveCallback() {
            @Override
            public void onFontSaved(Integer fontSize, String colorSchemeName, FontSettingsFragment.FontChoice fontChoice) {
                config.setFontSize(fontSize);
                config.setColorScheme(colorSchemeName);
                setFontSizeAndColor(colorSchemeName, fontSize);
            }
        };

        FontSettingsFragment fontSettingsFragment = new FontSettingsFragment();
        fontSettingsFragment.setCallback(callback);
        // The fragment receives the config's own values as its current selection and the group or
        // app defaults as its saved values.
        fontSettingsFragment.setSelectedColorScheme(config.getColorScheme());
        fontSettingsFragment.setPendingFontSize(config.getFontSize());
        fontSettingsFragment.setSavedColorScheme(getCurrentDefaultColorScheme());
        fontSettingsFragment.setSavedFontSize(getCurrentDefaultFontSize());
        // The fragment replaces the content_frame container and is put on the back stack, so
        // pressing back returns to this editor.
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, fontSettingsFragment)
                .addToBackStack((String) null)
                .commit();
    }

    public void setFontSizeAndColor(String colorSchemeName, Integer fontSize) {
        // Read as a string with a default of 12. It is shown only when the config has no font size
        // and no fontSize argument is passed.
        String defaultFontSize = preferences.getString("fontSize", "12");
        String defaultColorScheme = getCurrentDefaultColorScheme();
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        // Set color scheme name
        if (TextUtils.isEmpty(config.getColorScheme())) { //No own setting, the default is shown
            ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.label_like_hint_text_color));
            // The colorSchemeName argument is used only when the config has no scheme of its own.
            // If the argument is empty, the default scheme is shown instead.
            stringBuilder.append(TextUtils.isEmpty(colorSchemeName) ? defaultColorScheme : colorSchemeName);
            // The span length matches the text appended just above, so the whole scheme name is
            // drawn in the hint color.
            stringBuilder.setSpan(foregroundColorSpan, 0, (TextUtils.isEmpty(colorSchemeName) ? defaultColorScheme.length() : colorSchemeName.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            stringBuilder.append(config.getColorScheme());
        }

        // Set divider in hint color
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.label_like_hint_text_color));
        stringBuilder.append("/");
        // Covers only the slash just appended, which is the last character of the builder.
        stringBuilder.setSpan(foregroundColorSpan, stringBuilder.length() - 1, stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        //Set font size
        if (config.getFontSize() == null) { //No own setting, the default is shown
            // For example, with no font size in the config, passing 14 shows "14" in the hint
            // color; passing null shows the preference value.
            if (fontSize != null) {
                defaultFontSize = Integer.toString(fontSize);
            }

            foregroundColorSpan = new ForegroundColorSpan(context.getResources().getColor(R.color.label_like_hint_text_color));
            stringBuilder.append(defaultFontSize);
            // The span starts defaultFontSize.length() characters before the end, so it covers
            // exactly the size digits.
            stringBuilder.setSpan(foregroundColorSpan, stringBuilder.length() - defaultFontSize.length(), stringBuilder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            stringBuilder.append(Integer.toString(config.getFontSize()));
        }

        fontButton.setText(stringBuilder);
    }

    /**
     * The group's value comes through config.getNameById. With no group or an empty result, the
     * color_scheme_settings preference is used, or ColorSchemes.fallbackName() when that
     * preference is unset.
     */
    private String getCurrentDefaultColorScheme() {
        String defaultValue = null;
        if (group != null) {
            defaultValue = config.getNameById(group.getIdInDatabase());
        }
        return (TextUtils.isEmpty(defaultValue) ? preferences.getString("color_scheme_settings", ColorSchemes.fallbackName()) : defaultValue);
    }

    /**
     * Uses the group's value from config.getPortById. A null or non-positive value falls back to
     * the fontSize preference, parsed from a string; text that cannot be parsed, such as "abc",
     * gives 12.
     */
    private Integer getCurrentDefaultFontSize() {
        Integer defaultValue = null;

        if (group != null) {
            defaultValue = config.getPortById(group.getIdInDatabase());
        }

        if (defaultValue == null || defaultValue <= 0) {
            String defaultValueFromPref = preferences.getString("fontSize", "12");
            try {
                defaultValue = Integer.parseInt(defaultValueFromPref);
            } catch (NumberFormatException e) {
                defaultValue = Integer.parseInt("12");
            }
        }

        return defaultValue;
    }

    private class ClickHandler implements OnClickListener {

        @Override
        public void onClick(View v) {
            showFontDialog();
        }
    }
}
