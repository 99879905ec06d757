/*
 * Serves Spark jar uploads and application submissions through the implicit SparkService. Listing
 * and reading need no privilege, while uploading, deleting, submitting and killing all first
 * require PROVISION_PU.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest.model.{SparkApplication, SparkApplicationRequest}
import com.mileren.manager.rest.service.SparkService
import com.mileren.security.authorities.GridAuthority.GridPrivilege
import org.scalatra.servlet.FileItem

import scala.util.{Failure, Success}

class SparkApi(implicit sparkService: SparkService) extends SparkApiSupport {

  override def sparkApplicationsResourcesGet(): List[String] = sparkService.getResources

  override def sparkApplicationsResourcesPut(file: FileItem): String = {
    assertPrivileged(GridPrivilege.PROVISION_PU)
    getOrHalt(sparkService.addResource(file.name, file.getInputStream))
  }

  override def sparkApplicationsResourcesIdDelete(id: String): Any = {
    assertPrivileged(GridPrivilege.PROVISION_PU)
    sparkService.deleteResource(id) match {
      // A missing file must match before the generic case so it yields 404 rather than 500;
      // success returns unit, an empty body.
      case Failure(e: java.io.FileNotFoundException) => halt(404, "The resource does not exist")
      case Failure(e) => halt(500, e.toString)
      case Success(_) => ()
    }
  }

  override def sparkApplicationsPost(submitRequest: SparkApplicationRequest): String = {
    assertPrivileged(GridPrivilege.PROVISION_PU)
    getOrHalt(sparkService.submitApplication(submitRequest))
  }

  override def sparkApplicationsIdGet(id: String): SparkApplication = getOrHalt(sparkService.getApplication(id))

  override def sparkApplicationsIdDelete(id: String): String = {
    assertPrivileged(GridPrivilege.PROVISION_PU)
    getOrHalt(sparkService.killApplication(id))
  }
}
