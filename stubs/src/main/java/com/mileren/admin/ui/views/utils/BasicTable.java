/*
 * Stand-in for the admin UI's table (served by no registry).
 */
package com.mileren.admin.ui.views.utils;

import javax.swing.JTable;
import javax.swing.table.TableModel;

public class BasicTable extends JTable {

    public BasicTable(TableModel model) {
        super(model);
        setFillsViewportHeight(true);
    }
}
