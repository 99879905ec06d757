/*
 * Serves the REST operations on processing units by passing each call to the implicit
 * DeploymentsService and turning its results into HTTP responses. Calls that change state first
 * check a grid privilege. MANAGE_PU guards adding, removing, quiescing and relocating instances,
 * and PROVISION_PU guards deploying, deleting and managing resource files. Read calls check no
 * privilege. Service results come back as Try or Option, and failures end the request through
 * Scalatra's halt with a status code, mostly by way of getOrHalt.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest.model._
import com.mileren.manager.rest.service.{DeploymentsService, ResourceInUseException}
import com.mileren.security.authorities.GridAuthority.GridPrivilege
import org.scalatra.servlet.FileItem

import scala.util.{Failure, Success}

class PusApi(implicit deploymentsService: DeploymentsService) extends PusApiSupport {

  override def pusGet(): List[ProcessingUnit] = {
    deploymentsService.getAllDeployments
  }

  override def pusIdInstancesInstanceIdDelete(id: String, instanceId: String): String = {
    assertPrivileged(GridPrivilege.MANAGE_PU)
    getOrHalt(deploymentsService.decrementPu(id, instanceId))
  }

  override def pusIdDelete(id: String, keepFile: Option[Boolean]): String = {
    assertPrivileged(GridPrivilege.PROVISION_PU)
    // When the client leaves keepFile out, true is passed, so the service only receives false if
    // it is asked for explicitly.
    getOrHalt(deploymentsService.deleteDeployment(id, keepFile.getOrElse(true)))
  }

  override def pusIdGet(id: String): ProcessingUnit = {
    // getDeployment yields an Option, not a Try, so the only failure here is a missing unit (404).
    // halt throws, so this branch never returns a value.
    deploymentsService.getDeployment(id).getOrElse(halt(404, "The requested processing unit does not exist"))
  }

  override def pusIdInstancesPost(id: String): String = {
    assertPrivileged(GridPrivilege.MANAGE_PU)
    getOrHalt(deploymentsService.incrementPu(id))
  }

  override def pusIdInstancesGet(id: String): List[ProcessingUnitInstance] = {
    getOrHalt(deploymentsService.getDeploymentInstances(id))
  }

  override def pusIdInstancesInstanceIdGet(id: String, instanceId: String): ProcessingUnitInstance = {
    getOrHalt(deploymentsService.getDeploymentInstance(id, instanceId))
  }

  override def pusIdQuiescePost(id: String, description: Option[String]): String = {
    assertPrivileged(GridPrivilege.MANAGE_PU)
    getOrHalt(deploymentsService.quiesce(id, description))
  }

  override def pusIdUnquiescePost(id: String): String = {
    assertPrivileged(GridPrivilege.MANAGE_PU)
    getOrHalt(deploymentsService.unquiesce(id))
  }

  override def pusPost(deployment: ProcessingUnitRequest): String = {
    assertPrivileged(GridPrivilege.PROVISION_PU)
    getOrHalt(deploymentsService.deploy(deployment))
  }

  override def pusResourcesGet(): List[String] = {
    deploymentsService.getDeploymentsResources
  }

  override def pusResourcesIdDelete(name: String): Any = {
    assertPrivileged(GridPrivilege.PROVISION_PU)
    // This is matched by hand instead of through getOrHalt, which has no case for these two
    // exceptions and would answer 500. A missing file gives 404, and a file still used by a
    // deployment gives 423.
    deploymentsService.deleteDeploymentsResources(name) match {
      case Failure(e: java.io.FileNotFoundException) => halt(404, "The resource does not exist")
      case Failure(e: ResourceInUseException) => halt(423, s"The resource is currently in use by processing unit ${e.deploymentName} and cannot be deleted")
      case Failure(e) => halt(500, e.toString)
      // On success the method yields Unit, so no payload is returned.
      case Success(_) => ()
    }
  }

  override def pusResourcesPut(file: FileItem): String = {
    assertPrivileged(GridPrivilege.PROVISION_PU)
    // The upload's file name and stream are passed on as they are. A resource still used by a
    // deployment cannot be overwritten (423), and on success the service's URL string is returned.
    deploymentsService.addResource(file.name, file.getInputStream) match {
      case Failure(e: ResourceInUseException) => halt(423, s"The resource is currently in use by processing unit ${e.deploymentName} and cannot be replaced")
      case Failure(e) => halt(500, e.toString)
      case Success(resourceURL: String) => resourceURL
    }
  }

  override def pusIdInstancesInstanceIdRelocatePost(id: String, instanceId: String, containerId: Option[String]): String = {
    assertPrivileged(GridPrivilege.MANAGE_PU)
    // containerId is optional and is passed through unchanged, so leaving it out lets the service
    // pick the target.
    getOrHalt(deploymentsService.relocatePuInstance(id, instanceId, containerId))
  }
}
