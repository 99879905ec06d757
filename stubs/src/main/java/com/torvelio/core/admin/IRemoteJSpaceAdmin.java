/*
 * Stand-in for the data grid platform's space admin (served by no registry): what the space
 * holds and how it is configured.
 */
package com.torvelio.core.admin;

import java.rmi.RemoteException;

public interface IRemoteJSpaceAdmin {

    SpaceRuntimeInfo getRuntimeInfo() throws RemoteException;

    SpaceConfig getConfig() throws RemoteException;
}
