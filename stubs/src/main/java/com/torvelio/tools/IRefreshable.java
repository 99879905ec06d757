/*
 * Stand-in for the space browser's refreshable view (served by no registry).
 */
package com.torvelio.tools;

public interface IRefreshable {

    boolean isRunning();

    void start();

    void stop();

    void refresh();

    void setInvokeRefresh(boolean invokeRefresh);
}
