/*
 * Stand-in for the admin UI's table row: the value of each column and the row's tooltip (served by
 * no registry).
 */
package com.mileren.admin.ui.views.utils;

public interface BasicWrapper {

    Object getValueAt(int column);

    String getToolTipText();
}
