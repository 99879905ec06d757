/*
 * Stand-in for the data grid platform's runtime information of a space (served by no registry).
 */
package com.torvelio.core.admin;

import java.util.List;

public class SpaceRuntimeInfo {

    /** The names of the types registered in the space. */
    public List<String> m_ClassNames;

    public SpaceRuntimeInfo(List<String> classNames) {
        this.m_ClassNames = classNames;
    }
}
