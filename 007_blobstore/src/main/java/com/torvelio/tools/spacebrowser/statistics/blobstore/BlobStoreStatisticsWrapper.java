package com.torvelio.tools.spacebrowser.statistics.blobstore;

import com.mileren.admin.ui.views.utils.BasicWrapper;

/**
 * One statistics row: its name and tooltip, the raw value (null when the space did not report
 * it) and the text shown for it.
 */
public class BlobStoreStatisticsWrapper implements BasicWrapper {
    private final String name;
    private final String toolTip;
    private final Long value;
    private final String formattedValue;

    public BlobStoreStatisticsWrapper(String name, String toolTip, Long value, String formattedValue) {
        this.name = name;
        this.toolTip = toolTip;
        this.value = value;
        this.formattedValue = formattedValue;
    }

    public String getName() {
        return name;
    }

    public Long getValue() {
        return value;
    }

    public String getFormattedValue() {
        return formattedValue;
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
