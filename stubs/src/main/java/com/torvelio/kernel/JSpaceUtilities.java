/*
 * Stand-in for the data grid platform's space utilities (served by no registry).
 */
package com.torvelio.kernel;

import org.apache.commons.lang3.StringUtils;

public class JSpaceUtilities {

    public static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }
}
