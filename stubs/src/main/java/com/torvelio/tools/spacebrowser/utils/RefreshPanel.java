/*
 * Stand-in for the space browser's refresh bar (served by no registry): a refresh rate, a
 * start/stop button, and a background thread that calls the view's refresh() at that rate, one
 * call after another.
 */
package com.torvelio.tools.spacebrowser.utils;

import com.torvelio.tools.IRefreshable;

import java.awt.FlowLayout;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RefreshPanel extends JPanel {

    private static final Integer[] RATES = {1000, 3000, 5000, 10000, 30000};

    private final IRefreshable refreshable;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "refresh-panel");
        thread.setDaemon(true);
        return thread;
    });
    private final JComboBox<Integer> rates = new JComboBox<>(RATES);
    private final JButton button = new JButton("Start");
    private volatile int rate = RATES[1];
    private volatile ScheduledFuture<?> refreshes;

    public RefreshPanel(IRefreshable refreshable, boolean start) {
        super(new FlowLayout(FlowLayout.LEFT));
        this.refreshable = refreshable;
        rates.setSelectedItem(rate);
        rates.addActionListener(event -> setSelectedRefreshRate((Integer) rates.getSelectedItem()));
        button.addActionListener(event -> {
            if (isStop()) {
                startStatusRuntime();
            } else {
                stopStatusRuntime();
            }
        });
        add(new JLabel("Refresh every (ms):"));
        add(rates);
        add(button);
        if (start) {
            startStatusRuntime();
        }
    }

    public synchronized void setSelectedRefreshRate(int millis) {
        rate = millis;
        if (!Integer.valueOf(millis).equals(rates.getSelectedItem())) {
            rates.setSelectedItem(millis);
        }
        if (!isStop()) {
            stopStatusRuntime();
            startStatusRuntime();
        }
    }

    public boolean isStop() {
        return refreshes == null;
    }

    /** Refreshes at once, then at the selected rate. */
    public synchronized void startStatusRuntime() {
        if (isStop()) {
            refreshes = timer.scheduleWithFixedDelay(refreshable::refresh, 0, rate, TimeUnit.MILLISECONDS);
            button.setText("Stop");
        }
    }

    public synchronized void stopStatusRuntime() {
        if (!isStop()) {
            refreshes.cancel(false);
            refreshes = null;
            button.setText("Start");
        }
    }
}
