package com.torvelio.tools.spacebrowser.statistics.blobstore;

import com.mileren.admin.ui.views.utils.BasicWrapper;

/**
 * One statistics row: its name and tooltip, and the text shown for its value.
 */
public class BlobStoreStatisticsWrapper implements BasicWrapper {
    private final String name;
    private final String toolTip;
    private final String formattedValue;

    public BlobStoreStatisticsWrapper(String name, String toolTip, Long value, String formattedValue) {
        this.name = name;
        this.toolTip = toolTip;
        this.formattedValue = formattedValue;
    }

    /**
     * Column 0 is the name and column 1 the formatted value.
     */
    @Override
    public Object getValueAt(int column) {
        return column == 0 ? name : formattedValue;
    }

    @Override
    public String getToolTipText() {
        return toolTip;
    }
}
