/*
 * Stand-in for the data grid platform's monitoring privileges (served by no registry).
 */
package com.mileren.security.authorities;

public class MonitorAuthority {

    public enum MonitorPrivilege implements Privilege {
        MONITOR_JVM,
        MONITOR_PU
    }
}
