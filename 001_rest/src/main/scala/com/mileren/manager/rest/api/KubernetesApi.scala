/*
 * Serves one endpoint that patches a named stateful set: it requires the MANAGE_PU privilege, then
 * passes the JSON patch list and requestInfo to DeploymentsService and the result through
 * getOrHalt.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest._
import com.mileren.manager.rest.model._
import com.mileren.manager.rest.service._
import com.mileren.security.authorities.GridAuthority.GridPrivilege

class KubernetesApi(implicit deploymentsService: DeploymentsService) extends KubernetesApiSupport {

  override def kubernetesStatefulsetsNamePatch(name: String, patchesRequest: List[PatchJsonRequest]): String = {
    assertPrivileged(GridPrivilege.MANAGE_PU)
    getOrHalt(deploymentsService.patchStatefulSet(name, patchesRequest)(requestInfo))
  }
}
