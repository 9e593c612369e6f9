/*
 * Maps command output to enum values: OS release text to OsType and shell path text to ShellType.
 * Whitespace is stripped first. A case-insensitive regex then matches, with one capture group per
 * name, and the index of the first non-empty group minus 2 picks the enum constant. Because of
 * this, each enum's declaration order must follow its alternation order. Empty input, null input
 * or no match yields Unknown or unknown.
 */
package com.valmenex.terminal.util;

import android.text.TextUtils;

import com.valmenex.terminal.transport.base.types.OsType;
import com.valmenex.terminal.transport.ssh.quality.ShellType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlatformParser {

    public static OsType parseOperatingSystem(String osRelease) {
        if (!TextUtils.isEmpty(osRelease)) {
            // Stripping whitespace turns "Red Hat" into "RedHat" before matching.
            osRelease = osRelease.replaceAll("\\s", "");
            // The leading .* is greedy, so the name that occurs last in the text wins: "Ubuntu
            // Linux" becomes "UbuntuLinux" and maps to Linux, not Ubuntu.
            final Pattern platformPattern = Pattern.compile("(?i).*((Raspbian)|(Cent[\\s]*OS)|(Darwin)|(Ubuntu)|(OpenBSD)|(NetBSD)|(FreeBSD)|(Suse)|(Red[\\s]*Hat)|(Fedora)|(Mageia)|(Arch)|(Gentoo)|(Debian)|(Linux)).*");
            Matcher matchedOs = platformPattern.matcher(osRelease);
            if (matchedOs.matches()) {
                // group 1 is the whole alternation, the single names start at group 2
                for (int i = 2; i <= matchedOs.groupCount(); i++) {
                    if (matchedOs.group(i) != null && matchedOs.group(i).length() != 0) {
                        // Group 2 (Raspbian) maps to index 0, and group 4 (Darwin) maps to index
                        // 2.
                        return OsType.values()[i - 2];
                    }
                }
            }
        }
        return OsType.Unknown;
    }

    public static ShellType parseShellType(String shellOutput) {
        if (!TextUtils.isEmpty(shellOutput)) {
            shellOutput = shellOutput.replaceAll("\\s", "");
            // "/bin/bash" matches group 2 and gives index 0. With "/bin/sh -c /bin/bash", the last
            // name wins, so the result is again the bash constant.
            final Pattern shellPattern = Pattern.compile("(?i).*((/bash)|(/zsh)|(/ksh)|(/sh)).*");
            Matcher matchedShell = shellPattern.matcher(shellOutput);
            if (matchedShell.matches()) {
                for (int i = 2; i <= matchedShell.groupCount(); i++) {
                    if (matchedShell.group(i) != null && matchedShell.group(i).length() != 0) {
                        return ShellType.values()[i - 2];
                    }
                }
            }
        }
        return ShellType.unknown;
    }
}
