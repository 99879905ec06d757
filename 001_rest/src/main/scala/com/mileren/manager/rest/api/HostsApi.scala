/*
 * Serves read-only host queries by handing each call to the implicit HostService and returning its
 * result; single-host lookups unwrap the service result through getOrHalt.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest._
import com.mileren.manager.rest.model._
import com.mileren.manager.rest.service._

/**
 * None of these host endpoints check privileges. Only the full list bypasses getOrHalt.
 */
class HostsApi(implicit hostService: HostService) extends HostsApiSupport {

  /**
   * The service list is returned as it is, so an empty list is a normal answer.
   */
  override def hostsGet(): List[Host] = {
    hostService.getAllHosts()
  }

  /**
   * The id string reaches the service unchanged, with no parsing or validation here.
   */
  override def hostsIdContainersGet(id: String): List[ProcessingUnitInstanceContainer] = {
    getOrHalt(hostService.getContainersOfHostById(id))
  }

  override def hostsIdGet(id: String): Host = {
    getOrHalt(hostService.getHost(id))
  }

  override def hostsIdDetailsOsGet(id: String): OperatingSystemDetails = {
    getOrHalt(hostService.getHostDetailsOs(id))
  }

  override def hostsIdStatisticsOsGet(id: String): OperatingSystemStatistics = {
    getOrHalt(hostService.getHostStatisticsOs(id))
  }
}
