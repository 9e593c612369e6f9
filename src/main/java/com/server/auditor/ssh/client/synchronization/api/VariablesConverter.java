/*
 * Translates colour scheme names both ways. Names going to the API are lower-cased, and names
 * coming back pass through ColorSchemes.canonicalName; the two inbound methods differ only in what
 * an empty or unknown name becomes.
 */
package com.server.auditor.ssh.client.synchronization.api;

import android.text.TextUtils;

import com.valmenex.terminal.settings.ColorSchemes;

/**
 * Converts colour scheme names between the app's display spelling ("Solarized Dark") and the
 * sync API's lower-case form ("solarized dark").
 */
public class VariablesConverter {

    public static String deconvertToAPIColorScheme(String colorScheme) {
        // Null and empty are returned unchanged, so toLowerCase is never called on null; it
        // lower-cases with the default locale.
        return TextUtils.isEmpty(colorScheme) ? colorScheme : colorScheme.toLowerCase();
    }

    /**
     * For a config: an empty name stays empty (no scheme of its own); an unknown one becomes null.
     */
    public static String convertFromApiColorScheme(String apiColorScheme) {
        return ColorSchemes.canonicalName(apiColorScheme);
    }

    /**
     * For the app setting, which always needs a scheme: an empty or unknown name gives the
     * fallback scheme.
     */
    public static String convertToClientColorScheme(String apiColorScheme) {
        String colorScheme = ColorSchemes.canonicalName(apiColorScheme);
        // TextUtils.isEmpty is true for both null and "", so an empty name and an unknown name
        // both get fallbackName().
        return TextUtils.isEmpty(colorScheme) ? ColorSchemes.fallbackName() : colorScheme;
    }
}
