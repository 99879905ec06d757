/*
 * Table model over a list of BasicWrapper rows. The columns are fixed to Name and Value, and each
 * cell comes from its row's wrapper by column index.
 */
package com.torvelio.tools.spacebrowser.statistics.blobstore;

import com.mileren.admin.ui.views.utils.BasicWrapper;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Two columns, name and value, with one row per wrapper.
 */
public class BlobStoreTableModel extends AbstractTableModel {
    private static final String[] COLUMNS = {"Name", "Value"};

    private List<BasicWrapper> wrappers = new ArrayList<>();

    /**
     * Replaces every row; fire tells the tables to redraw.
     */
    public void setWrappersList(List<BasicWrapper> wrappers, boolean fire) {
        // Copies the list, so later changes to the caller's list leave the rows alone; with fire
        // false, views are not told of the new rows.
        this.wrappers = new ArrayList<>(wrappers);
        if (fire) {
            fireTableDataChanged();
        }
    }

    /**
     * Row is a model index; a bad one fails as List.get does.
     */
    public BasicWrapper getWrapper(int row) {
        return wrappers.get(row);
    }

    @Override
    public int getRowCount() {
        return wrappers.size();
    }

    @Override
    public int getColumnCount() {
        return COLUMNS.length;
    }

    @Override
    public String getColumnName(int column) {
        return COLUMNS[column];
    }

    @Override
    public Object getValueAt(int row, int column) {
        return wrappers.get(row).getValueAt(column);
    }
}
