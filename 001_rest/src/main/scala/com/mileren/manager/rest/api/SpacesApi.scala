/*
 * Serves the space routes in Scalatra by delegating to the implicit DeploymentsService. Service
 * calls that answer an Option turn None into a 404 through halt, which ends the request. Calls
 * that answer a Try go through getOrHalt, which maps failures to statuses. Routes that change the
 * grid check the caller's privilege before touching the service.
 */
package com.mileren.manager.rest.api

import com.mileren.admin.demote.DemoteFailedException
import com.mileren.manager.rest.model._
import com.mileren.manager.rest.service.DeploymentsService
import com.mileren.security.authorities.GridAuthority.GridPrivilege

import scala.util.Failure

class SpacesApi(implicit deploymentsService: DeploymentsService) extends SpacesApiSupport {

  override def spacesGet(): List[Space] = deploymentsService.getAllSpaces

  override def spacesIdGet(id: String): Space =
    // None from the service means the space id is unknown, so the reply is 404.
    deploymentsService.getSpace(id).getOrElse(halt(404, s"Did not find space [$id]"))

  override def spacesIdInstancesGet(id: String): List[SpaceInstance] =
    deploymentsService.getDeploymentsSpacesInstances(id).getOrElse(halt(404, s"Did not find space [$id]"))

  override def spacesIdInstancesInstanceIdGet(id: String, instanceId: String): SpaceInstance =
    // Reuses the instances route, so an unknown space gives the space 404 before the instance id
    // is searched for.
    spacesIdInstancesGet(id).find(_.id == instanceId).getOrElse(halt(404, s"Did not find space instance [$instanceId]"))

  /**
   * A maxSuspendTime that is not a duration is a bad parameter, and only a primary with a backup
   * can be demoted.
   */
  override def spacesIdInstancesInstanceIdDemotePost(id: String, instanceId: String, maxSuspendTime: Option[String]): String = {
    // Runs before demote so a caller without MANAGE_PU never reaches the service.
    assertPrivileged(GridPrivilege.MANAGE_PU)
    // The specific failures must come before the catch-all case; anything else, success or
    // failure, is left to getOrHalt.
    deploymentsService.demote(id, instanceId, maxSuspendTime, getRestUser()) match {
      case Failure(e: IllegalArgumentException) => halt(400, e.getMessage)
      case Failure(e: DemoteFailedException) => halt(403, e.getMessage)
      case result => getOrHalt(result)
    }
  }

  override def spacesIdInstancesInstanceIdQueryGet(id: String, instanceId: String, typeName: String, filter: Option[String],
                                                   columns: Option[List[String]], maxResults: Option[Int]): SpaceQueryResult =
    // Some(instanceId) limits the query to one instance, while spacesIdQueryGet below passes None
    // for the whole space.
    getOrHalt(deploymentsService.querySpace(id, Some(instanceId), typeName, filter, columns, maxResults))

  override def spacesIdInstancesInstanceIdStatisticsOperationsGet(id: String, instanceId: String): SpaceInstanceOperationsStatistics =
    getOrHalt(deploymentsService.getDeploymentsSpacesInstanceStatistics(id, instanceId))

  override def spacesIdInstancesInstanceIdStatisticsReplicationGet(id: String, instanceId: String): SpaceInstanceReplicationStatistics =
    getOrHalt(deploymentsService.getDeploymentsSpacesInstanceReplicationStatistics(id, instanceId))

  override def spacesIdInstancesInstanceIdStatisticsTypesGet(id: String, instanceId: String): SpaceInstanceTypesStatistics =
    getOrHalt(deploymentsService.getSpaceInstanceRuntimeDetails(id, instanceId))

  override def spacesIdQueryGet(id: String, typeName: String, filter: Option[String], columns: Option[List[String]],
                                maxResults: Option[Int]): SpaceQueryResult =
    getOrHalt(deploymentsService.querySpace(id, None, typeName, filter, columns, maxResults))

  override def spacesIdStatisticsOperationsGet(id: String): SpaceOperationsStatistics =
    // Unlike the types statistics route, a missing space here comes back as None and so as a plain
    // 404.
    deploymentsService.getDeploymentsSpacesIdStatistics(id).getOrElse(halt(404, s"Did not find space [$id]"))

  override def spacesIdStatisticsTypesGet(id: String): SpaceTypesStatistics =
    getOrHalt(deploymentsService.getSpaceRuntimeDetails(id))

  override def spacesPost(name: String, partitions: Option[Int], backups: Option[Boolean], requiresIsolation: Option[Boolean]): String = {
    assertPrivileged(GridPrivilege.PROVISION_PU)
    // Missing parameters become 0 partitions, no backups and no isolation before the service sees
    // them.
    getOrHalt(deploymentsService.deploySpace(name, partitions.getOrElse(0), backups.getOrElse(false), requiresIsolation.getOrElse(false)))
  }
}
