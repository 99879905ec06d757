/*
 * Stand-in for the data grid platform's string helpers (served by no registry).
 */
package com.mileren.internal.utils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern DURATION = Pattern.compile("(\\d+)\\s*(ms|s|m|h|d)?");

    /**
     * The text after the last token, or the whole text when the token is not in it.
     */
    public static String getSuffix(String s, String token) {
        int pos = s.lastIndexOf(token);
        return pos == -1 ? s : s.substring(pos + token.length());
    }

    /**
     * A number with an optional unit (ms, s, m, h, d; milliseconds when none), such as "30s".
     */
    public static long parseDurationAsMillis(String duration) {
        Matcher m = DURATION.matcher(duration.trim().toLowerCase(Locale.ROOT));
        if (!m.matches()) {
            throw new IllegalArgumentException("Invalid duration: " + duration);
        }
        long amount = Long.parseLong(m.group(1));
        String unit = m.group(2) == null ? "ms" : m.group(2);
        switch (unit) {
            case "s":
                return TimeUnit.SECONDS.toMillis(amount);
            case "m":
                return TimeUnit.MINUTES.toMillis(amount);
            case "h":
                return TimeUnit.HOURS.toMillis(amount);
            case "d":
                return TimeUnit.DAYS.toMillis(amount);
            default:
                return amount;
        }
    }
}
