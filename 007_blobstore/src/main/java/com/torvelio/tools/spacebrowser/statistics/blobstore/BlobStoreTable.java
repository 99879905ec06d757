/*
 * Swing table over a BlobStoreTableModel that shows the hovered row's wrapper tooltip.
 */
package com.torvelio.tools.spacebrowser.statistics.blobstore;

import com.mileren.admin.ui.views.utils.BasicTable;

import java.awt.event.MouseEvent;

/**
 * The statistics table; hovering a row shows its wrapper's tooltip.
 */
public class BlobStoreTable extends BasicTable {
    private final BlobStoreTableModel model;

    public BlobStoreTable(BlobStoreTableModel model) {
        super(model);
        this.model = model;
        // Setting any tooltip text registers the table with Swing's ToolTipManager; otherwise the
        // method below is never called.
        setToolTipText("");
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        int row = rowAtPoint(event.getPoint());
        // rowAtPoint gives a view index, or -1 off the rows, so it is converted to a model index
        // before the lookup.
        return row < 0 || row >= model.getRowCount() ? null : model.getWrapper(convertRowIndexToModel(row)).getToolTipText();
    }
}
