/*
 * Joins several text pieces with a separator, then applies a StyleSpan to every case-insensitive
 * literal occurrence of each search pattern. The result is a SpannableStringBuilder ready for a
 * TextView.
 */
package com.server.auditor.ssh.client.util;

import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpanHighlighter {

    @NonNull
    public static CharSequence highlight(String patterns[], String separator, int style, CharSequence... sequences) {
        CharSequence sb = joinWithSeparator(separator, sequences);
        return highlightMatches(patterns, sb, style);
    }

    @NonNull
    private static CharSequence highlightMatches(String[] patterns, CharSequence input, int style) {
        final SpannableStringBuilder sb = new SpannableStringBuilder(input);

        if (patterns == null) {
            return sb;
        }

        for (String pattern : patterns) {
            if (!TextUtils.isEmpty(pattern)) {
                final int flags = Pattern.CASE_INSENSITIVE | Pattern.LITERAL;
                final Pattern p = Pattern.compile(pattern, flags);
                final Matcher m = p.matcher(input);
                while (m.find()) {
                    sb.setSpan(new StyleSpan(style), m.start(), m.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return sb;
    }

    @NonNull
    private static CharSequence joinWithSeparator(String separator, CharSequence... sequences) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        for (CharSequence item : sequences) {
            if (sb.length() != 0) {
                sb.append(separator);
            }

            if (!TextUtils.isEmpty(item)) {
                sb.append(item);
            }
        }
        return sb;
    }
}
