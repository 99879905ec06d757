/*
 * Stand-in for the data grid platform's space admin, as far as it reports what the space holds (served by no registry).
 */
package com.torvelio.core.admin;

public interface IRemoteJSpaceAdmin {

    SpaceRuntimeInfo getRuntimeInfo();
}
