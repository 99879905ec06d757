/*
 * Answers the services-dump GET request by delegating to the implicitly supplied HostService.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest.service.HostService

class ServicesdumpApi(implicit service: HostService) extends ServicesdumpApiSupport {

  override def servicesdumpGet() = service.getAllHostsServicesDump

}
