/*
 * Builds the environment summary the REST server reports: the platform version, the manager
 * cluster type, and the hosts running grid service managers.
 */
package com.mileren.manager.rest.service

import com.mileren.internal.version.PlatformVersion
import com.mileren.manager.rest.model.EnvironmentInfo
import com.mileren.start.SystemInfo
import org.openspaces.admin.internal.admin.DefaultAdmin

class InfoService(admin: DefaultAdmin) {

  /**
   * Host names are sorted, so the list does not depend on the order the admin returns managers in.
   */
  def infoGet(): EnvironmentInfo = EnvironmentInfo(
    PlatformVersion.getVersion,
    SystemInfo.singleton().getManagerClusterInfo.getManagerClusterType.name,
    admin.getGridServiceManagers.getManagers.map(_.getMachine.getHostName).toList.sorted)
}
