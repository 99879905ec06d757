/*
 * Stand-in for the space browser's number formatting. A missing value reads N/A (served by no
 * registry).
 */
package com.torvelio.tools.spacebrowser.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class JSpaceUIUtils {

    private static final String[] BYTE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /** Groups the digits: 1234567 reads 1,234,567. */
    public static String formatBigValue(Long value) {
        return value == null ? "N/A" : NumberFormat.getIntegerInstance().format(value);
    }

    /** The value in the largest byte unit it reaches, with one decimal: 1572864 reads 1.5 MB. */
    public static FormattedValue formatBytesBigValue(Long bytes) {
        if (bytes == null) {
            return new FormattedValue(null, "");
        }
        double value = bytes;
        int unit = 0;
        while (Math.abs(value) >= 1024 && unit < BYTE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return new FormattedValue(value, BYTE_UNITS[unit]);
    }

    public static class FormattedValue {
        private final Double value;
        private final String unit;

        public FormattedValue(Double value, String unit) {
            this.value = value;
            this.unit = unit;
        }

        @Override
        public String toString() {
            return value == null ? "N/A" : new DecimalFormat("#,##0.#").format(value) + " " + unit;
        }
    }
}
