package com.mileren.manager.rest.api

import com.mileren.manager.rest.service.HostService
import com.mileren.security.authorities.MonitorAuthority

class ManagersApi(implicit hostService : HostService) extends ManagersApiSupport {

  /**
   * Fetch latest log statements for a running manager container
   */
  override def managersHostidPidLogGet(hostid: String, pid: Int) = {
    assertPrivileged(MonitorAuthority.MonitorPrivilege.MONITOR_JVM)
    getOrHalt(hostService.getManagerLog(hostid, pid))
  }

  /**
   * Fetch service dumps from a lookup service
   */
  override def managersHostidPidServicesdumpGet(hostid: String, pid: Int) = {
    assertPrivileged(MonitorAuthority.MonitorPrivilege.MONITOR_JVM)
    getOrHalt(hostService.getManagerServicesDump(hostid, pid))
  }

}
