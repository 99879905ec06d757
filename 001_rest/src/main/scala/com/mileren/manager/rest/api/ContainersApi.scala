/*
 * Maps the container REST endpoints onto HostService: reads pass straight through, while start,
 * restart and kill first demand the MANAGE_GRID privilege, and JVM details or statistics demand
 * MONITOR_JVM. Service results go through getOrHalt, and the mutating calls also pass requestInfo
 * in a second argument list.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest._
import com.mileren.manager.rest.model._
import com.mileren.manager.rest.service._
import com.mileren.security.authorities.GridAuthority.GridPrivilege
import com.mileren.security.authorities.MonitorAuthority.MonitorPrivilege

class ContainersApi(implicit service: HostService) extends ContainersApiSupport {

  override def containersGet(): List[ProcessingUnitInstanceContainer] = {
    // Only handler that returns the service result directly, without getOrHalt.
    service.getContainers()
  }

  override def containersIdDelete(id: String): String = {
    assertPrivileged(GridPrivilege.MANAGE_GRID)
    getOrHalt(service.killContainer(id)(requestInfo))
  }

  override def containersIdGet(id: String): ProcessingUnitInstanceContainer = {
    getOrHalt(service.getContainer(id))
  }

  override def containersIdRestartPost(id: String): String = {
    assertPrivileged(GridPrivilege.MANAGE_GRID)
    getOrHalt(service.restartContainer(id)(requestInfo))
  }

  override def containersPost(details: CreateContainerRequest): String = {
    assertPrivileged(GridPrivilege.MANAGE_GRID)
    // Only the host, memory, zone and JVM arguments of the request are forwarded.
    getOrHalt(service.startContainer(details.host, details.memory, details.zone, details.vmArguments)(requestInfo))
  }

  override def containersIdDetailsJvmGet(id: String): JvmDetails = {
    assertPrivileged(MonitorPrivilege.MONITOR_JVM)
    getOrHalt(service.getContainerVirtualMachineDetails(id))
  }

  /**
   * Transport details and statistics need no privilege check, unlike their JVM counterparts.
   */
  override def containersIdDetailsTransportGet(id: String): TransportDetails = {
    getOrHalt(service.getContainerTransportDetails(id))
  }

  override def containersIdStatisticsJvmGet(id: String): JvmStatistics = {
    assertPrivileged(MonitorPrivilege.MONITOR_JVM)
    getOrHalt(service.getContainerVirtualMachineStatistics(id))
  }

  override def containersIdStatisticsTransportGet(id: String): TransportStatistics = {
    getOrHalt(service.getContainerTransportStatistics(id))
  }
}
