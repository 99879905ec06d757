/*
 * Stand-in for the admin UI's repository of the admin and config of each space it shows (served by
 * no registry).
 */
package com.mileren.admin.ui.grid;

import com.torvelio.core.IJSpace;
import com.torvelio.core.admin.IRemoteJSpaceAdmin;
import com.torvelio.core.admin.SpaceConfig;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Repository {

    private static final Map<IJSpace, IRemoteJSpaceAdmin> ADMINS = new ConcurrentHashMap<>();
    private static final Map<IRemoteJSpaceAdmin, SpaceConfig> CONFIGS = new ConcurrentHashMap<>();

    public static IRemoteJSpaceAdmin addSpaceAdminObjectToMap(IJSpace space) throws RemoteException {
        IRemoteJSpaceAdmin admin = ADMINS.get(space);
        if (admin == null) {
            admin = (IRemoteJSpaceAdmin) space.getAdmin();
            ADMINS.put(space, admin);
        }
        return admin;
    }

    public static SpaceConfig addSpaceConfigToMap(IRemoteJSpaceAdmin admin) throws RemoteException {
        SpaceConfig config = CONFIGS.get(admin);
        if (config == null) {
            config = admin.getConfig();
            CONFIGS.put(admin, config);
        }
        return config;
    }
}
