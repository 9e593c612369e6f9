/*
 * Appends one log line to the builder: a local timestamp (month-day and time to the millisecond),
 * the tag, a one-space filler field and the message, ending in a newline.
 */
package com.valmenex.terminal.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFormatter {

    public static void appendLogLine(StringBuilder sb, String str1, String str2) {
        sb.append(
                String.format(
                        "%s; TAG: %s; %s Message: %s; \n",
                        new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis())),
                        str1,
                        " ",
                        str2
                )
        );
    }
}
