/*
 * Exposes the admin API's processing units, spaces, space instances and uploaded deployment
 * resources to the REST layer. Read methods look up live admin objects by name through the
 * implicit admin and turn them into REST model values with the implicit converters near the top,
 * often by type ascription. Write methods check their input and build a request object, then
 * return the result of handing it to the request manager. Most lookups report an unknown id as a
 * None or as a Failure(IdNotFoundException) instead of throwing. Resource deletion goes through
 * every grid service manager and then the resource manager.
 */
package com.mileren.manager.rest.service

import java.io.{FileNotFoundException, InputStream}

import com.mileren.admin.demote.DemoteFailedException
import com.mileren.admin.quiesce.QuiesceState
import com.mileren.cluster.activeelection.SpaceMode
import com.mileren.internal.utils.StringUtils
import com.mileren.manager.rest._
import com.mileren.manager.rest.model._
import com.mileren.manager.rest.requests.{RequestInfo, RequestManager}
import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.manager.rest.security.RestUser
import com.mileren.manager.rest.service.requests._
import com.mileren.start.SystemInfo
import com.mileren.start.manager.ManagerClusterType
import com.torvelio.core.filters.ReplicationStatistics.{OutgoingChannel, OutgoingReplication}
import grizzled.slf4j.Logger
import org.openspaces.admin.gsc
import org.openspaces.admin.internal.admin.DefaultAdmin
import org.openspaces.admin.internal.pu.InternalProcessingUnit
import org.openspaces.admin.pu.{ProcessingUnitDeployment, ProcessingUnitType}
import org.openspaces.admin.space.{SpaceDeployment, SpaceInstanceStatistics}
import org.openspaces.core.GigaSpace

import scala.collection.JavaConverters._
import scala.language.implicitConversions
import scala.util.{Failure, Success, Try}

/**
  * DeploymentsService class provides all the operations that can be performed on a deployment
  */
class DeploymentsService(implicit val admin: DefaultAdmin, val resourceManager: ResourceManager, val requestManager: RequestManager) {

  /**
   * Used only by deleteResource, for a debug trace and for warnings about managers that did not
   * delete a resource.
   */
  val logger = Logger(this.getClass)

  /**
    * Converts space statistics to the REST model.
    */
  implicit def gigaSpaceStatistics2SpaceStatistics(s: org.openspaces.admin.space.SpaceStatistics): SpaceOperationsStatistics = {
    // Copies the aggregated space counters field by field, in the positional order
    // SpaceOperationsStatistics takes. Being implicit lets getDeploymentsSpacesIdStatistics
    // ascribe the admin statistics object straight to the REST type.
    SpaceOperationsStatistics(s.getSize, s.getTimestamp,
      s.getWriteCount, s.getWritePerSecond, s.getReadCount, s.getReadPerSecond, s.getTakeCount, s.getTakePerSecond,
      s.getUpdateCount, s.getUpdatePerSecond, s.getChangeCount, s.getChangePerSecond,
      s.getNotifyRegistrationCount, s.getNotifyRegistrationPerSecond, s.getNotifyTriggerCount,
      s.getNotifyTriggerPerSecond, s.getNotifyAckCount, s.getNotifyAckPerSecond, s.getExecuteCount,
      s.getExecutePerSecond, s.getObjectCount, s.getNotifyTemplateCount, s.getActiveConnectionCount,
      s.getActiveTransactionCount)
  }

  /**
   * Builds one entry per outgoing replication channel, keyed by the channel's target member name.
   * The weight is looked up on the replication statistics under that same name, while channel
   * state, replication mode and operating mode are stored as their toString text.
   */
  private def createReplicationChannel(s: OutgoingReplication): ReplicationChannels = {
    val channels = new ReplicationChannels
    // A replication with no channels yields an empty ReplicationChannels.
    for (c: OutgoingChannel <- s.getChannels.asScala) {
      channels.put(c.getTargetMemberName, ReplicationChannelStatistics(
        c.getLastKeyToReplicate, c.getLastConfirmedKeyFromTarget,
        c.getChannelState.toString, c.getReplicationMode.toString, c.getSendPacketsPerSecond,
        c.getNumberOfReplicatedPackets, c.getInconsistencyReason, c.getSentBytes,
        c.getReceivedBytes, c.getSendBytesPerSecond, c.getReceiveBytesPerSecond,
        c.getSendBytesPerPacket, c.getRedologRetainedSize, s.getReplicationTargetInfo(c.getTargetMemberName).getWeight, c.getOperatingMode.toString)
      )
    }
    channels
  }

  /**
   * Applied by type ascription in getDeploymentsSpacesInstanceReplicationStatistics. The redo-log
   * key and size figures are copied directly and the per-target channels come from
   * createReplicationChannel.
   */
  implicit def gigaReplicationStatistics2SpaceInstanceReplicationStatistics(s: OutgoingReplication): SpaceInstanceReplicationStatistics = {
    SpaceInstanceReplicationStatistics(s.getLastKeyInRedoLog, s.getFirstKeyInRedoLog,
      s.getLastConfirmedKey, s.getRedoLogSize, s.getRedoLogMemoryPacketCount,
      s.getRedoLogExternalStoragePacketCount, s.getRedoLogExternalStorageSpaceUsed,
      createReplicationChannel(s))
  }

  /**
   * Applied by type ascription in getDeploymentsSpacesInstanceStatistics. Unlike the space-level
   * converter, it takes the admin timestamp as well as the statistics timestamp and has no size
   * field.
   */
  implicit def javaSpaceInstanceStatsToRestSpaceInstanceStats(javaSpaceInstanceStats: SpaceInstanceStatistics): SpaceInstanceOperationsStatistics = {
    SpaceInstanceOperationsStatistics(javaSpaceInstanceStats.getAdminTimestamp, javaSpaceInstanceStats.getTimestamp,
      javaSpaceInstanceStats.getWriteCount, javaSpaceInstanceStats.getWritePerSecond, javaSpaceInstanceStats.getReadCount,
      javaSpaceInstanceStats.getReadPerSecond, javaSpaceInstanceStats.getTakeCount, javaSpaceInstanceStats.getTakePerSecond,
      javaSpaceInstanceStats.getUpdateCount, javaSpaceInstanceStats.getUpdatePerSecond,
      javaSpaceInstanceStats.getChangeCount, javaSpaceInstanceStats.getChangePerSecond,
      javaSpaceInstanceStats.getNotifyRegistrationCount, javaSpaceInstanceStats.getNotifyRegistrationPerSecond,
      javaSpaceInstanceStats.getNotifyTriggerCount, javaSpaceInstanceStats.getNotifyTriggerPerSecond,
      javaSpaceInstanceStats.getNotifyAckCount, javaSpaceInstanceStats.getNotifyAckPerSecond,
      javaSpaceInstanceStats.getExecuteCount, javaSpaceInstanceStats.getExecutePerSecond,
      javaSpaceInstanceStats.getObjectCount, javaSpaceInstanceStats.getNotifyTemplateCount,
      javaSpaceInstanceStats.getActiveConnectionCount, javaSpaceInstanceStats.getActiveTransactionCount)
  }

  /**
   * Maps one space instance to the REST SpaceInstance. The mode is the SpaceMode enum name, for
   * example "PRIMARY", and the host comes from the instance's machine.
   */
  implicit def gigaInstance2Instance(instance: org.openspaces.admin.space.SpaceInstance) = {
    val id = instance.getId
    val mode: String = instance.getMode.name
    val partitionNum = instance.getPartition.getPartitionId
    val backupNum = instance.getBackupId
    val hostId = instance.getMachine.getHostName
    val containerId = {
      val virtualMachine = instance.getVirtualMachine
      val serviceContainer = virtualMachine.getGridServiceContainer
      // A typed pattern never matches null, so an instance whose VM reports no grid service
      // container gets the container id "n/a" instead of failing.
      serviceContainer match {
        case sc: gsc.GridServiceContainer => sc.getId
        case _ => "n/a"
      }
    }
    // Only the suspend type's enum name is carried into the REST model.
    val suspendInfo = SuspendInfo(
      suspendType = instance.getSuspendInfo.getSuspendType.name()
    )
    com.mileren.manager.rest.model.SpaceInstance(id, mode, partitionNum, backupNum, hostId, containerId, suspendInfo)
  }

  /**
    * Converts Java gs pu type to gs-rest api type
    */
  implicit def createRestDeploymentFromGsProcessingUnit(gsProcessingUnit: org.openspaces.admin.pu.ProcessingUnit): ProcessingUnit = {

    // createDeploymentTopology needs the internal type to read the cluster schema and planned
    // counts, so a processing unit that is not an InternalProcessingUnit throws ClassCastException
    // here.
    val internalGsProcessingUnit = gsProcessingUnit.asInstanceOf[InternalProcessingUnit]
    // The arguments are positional and follow the order in the comments. Type and status are
    // lower-cased, so STATEFUL becomes "stateful". canUndeploy reflects canDecrementInstance, and
    // spaces and instance ids are sorted.
    com.mileren.manager.rest.model.ProcessingUnit(
      // name
      gsProcessingUnit.getName,
      // type
      gsProcessingUnit.getType.toString.toLowerCase,
      // resource
      gsProcessingUnit.getArchiveName,
      // topology
      createDeploymentTopology(internalGsProcessingUnit),
      // sla
      createDeploymentSLA(gsProcessingUnit),
      // spaces
      getSpaceNames(gsProcessingUnit),
      // canUndeploy
      gsProcessingUnit.canDecrementInstance(),
      // status
      gsProcessingUnit.getStatus.toString.toLowerCase(),
      // quiesceDetails
      createQuiesceDetailsFromGsQuiesceDetails(gsProcessingUnit.getQuiesceDetails),
      // instances
      getProcessingUnitInstancesIds(gsProcessingUnit)
    )
  }

  /**
   * Quiesced is true only when the status equals QUIESCED, so a null status gives false. A null or
   * empty description becomes None.
   */
  implicit def createQuiesceDetailsFromGsQuiesceDetails(gsQuiesceDetails: org.openspaces.admin.quiesce.QuiesceDetails): com.mileren.manager.rest.model.QuiesceDetails = {
    com.mileren.manager.rest.model.QuiesceDetails(
      gsQuiesceDetails.getStatus != null && gsQuiesceDetails.getStatus.equals(QuiesceState.QUIESCED),
      if (gsQuiesceDetails.getDescription != null && !gsQuiesceDetails.getDescription.isEmpty) Some(gsQuiesceDetails.getDescription) else None
    )
  }

  /**
   * A space that no processing unit holds gets deploymentName "n/a" and a topology read from its
   * own instances. Otherwise the name and topology come from the owning processing unit.
   */
  implicit def createRestSpaceFromGsSpace(gsSpace: org.openspaces.admin.space.Space): com.mileren.manager.rest.model.Space = {

    // Scans every processing unit on each call, so converting all spaces costs one scan per space.
    val gsProcessingUnit = getGsProcessingUnit(gsSpace)

    gsProcessingUnit match {
      case None => com.mileren.manager.rest.model.Space(
        // name
        gsSpace.getName,
        // deploymentName
        "n/a",
        // topology
        createDeploymentTopology(gsSpace),
        // instances
        getSpaceInstancesIds(gsSpace)
      )
      case Some(gsProcessingUnit) => com.mileren.manager.rest.model.Space(
        // name
        gsSpace.getName,
        // deploymentName
        gsProcessingUnit.getName,
        // topology
        createDeploymentTopology(gsProcessingUnit),
        // instances
        getSpaceInstancesIds(gsSpace))
    }
  }

  /**
   * Unlike gigaInstance2Instance, the container id is read with no "n/a" fallback, and the
   * deployment name is the instance's own name.
   */
  implicit def puInstanceToDeploymentInstance(pui: org.openspaces.admin.pu.ProcessingUnitInstance): com.mileren.manager.rest.model.ProcessingUnitInstance = {
    val id = pui.getId
    val deploymentName: String = pui.getName
    val hostId = pui.getMachine.getHostName
    val containerId = {
      val virtualMachine = pui.getVirtualMachine
      val serviceContainer = virtualMachine.getGridServiceContainer

      serviceContainer.getId
    }
    val partitionNum = pui.getPartition.getPartitionId
    val backupNum = pui.getBackupId
    com.mileren.manager.rest.model.ProcessingUnitInstance(id, deploymentName, hostId, containerId, partitionNum, backupNum)
  }

  /**
   * Builds per-class statistics for one space instance. A class missing from the count or
   * notify-template maps gets 0 for that figure, through createSpaceTypeStatistics.
   */
  implicit def javaSpaceInstanceRuntimeDetailsToRestSpaceInstanceRuntimeDetails(runtimeDetails: org.openspaces.admin.space.SpaceInstanceRuntimeDetails) = {
    val result = new SpaceInstanceTypesStatistics
    for (className <- runtimeDetails.getClassNames) result.put(className,
      createSpaceTypeStatistics(
        runtimeDetails.getCountPerClassName.get(className),
        runtimeDetails.getNotifyTemplateCountPerClassName.get(className)))
    result
  }

  /**
   * Same per-class mapping as the instance version, but over the whole space's runtime details.
   */
  implicit def javaSpaceRuntimeDetailsToRestSpaceRuntimeDetails(runtimeDetails: org.openspaces.admin.space.SpaceRuntimeDetails) = {
    val result = new SpaceTypesStatistics
    for (className <- runtimeDetails.getClassNames) result.put(className,
      createSpaceTypeStatistics(runtimeDetails.getCountPerClassName.get(className), runtimeDetails.getNotifyTemplateCountPerClassName.get(className)))
    result
  }

  /**
   * The Java map lookups return a null Integer for absent keys, so null maps to 0 and any other
   * value is unboxed. For example, a class with no notify templates gives
   * SpaceTypeStatistics(count, 0).
   */
  private def createSpaceTypeStatistics(countPerClass: Integer, notifyTemplateCount: Integer): SpaceTypeStatistics = {
    SpaceTypeStatistics(if (countPerClass == null) 0 else countPerClass, if (notifyTemplateCount == null) 0 else notifyTemplateCount)
  }

  /** *********************************************** Resources ************************************************/
  def getDeploymentsResources: List[String] = resourceManager.getDeploymentsResourcesNames.toList

  /**
   * A resource is only deleted when no processing unit uses it as its archive; otherwise the
   * failure names that processing unit. With failIfMissing set, a resource the resource manager
   * does not know yields a FileNotFoundException failure.
   */
  def deleteDeploymentsResources(resourceName: String): Try[Unit] = findPuByArchiveName(resourceName) match {
    case None => deleteResource(resourceName, failIfMissing = true)
    case Some(pu) => Failure(ResourceInUseException("The resource is currently in use by processing unit", pu.getName))
  }

  /**
   * Replaces any stored resource of the same name: it deletes first, then adds. A
   * FileNotFoundException from the delete only means the name was new, so the add still happens,
   * but an in-use resource or any other failure stops the upload. On success the request's base
   * URL is prefixed to the suffix the resource manager returns.
   */
  def addResource(fileName: String, inputStream: InputStream)(implicit requestInfo: RequestInfo): Try[String] = {
    def addDeploymentResource(): Try[String] =
      resourceManager.addDeploymentResource(fileName, inputStream).map(suffix => requestInfo.baseUrl + suffix)

    deleteDeploymentsResources(fileName) match {
      case Success(_) => addDeploymentResource()
      case Failure(e) => e match {
        case e: FileNotFoundException => addDeploymentResource()
        case _ => Failure(e)
      }
    }
  }

  /** *********************************************** Spaces ************************************************/
  def getAllSpaces: List[Space] = admin.getSpaces.getSpaces.map(gsSpace => createRestSpaceFromGsSpace(gsSpace)).sortBy(_.name).toList

  /**
   * Matches the space by name only, giving None when no space has that name.
   */
  def getSpace(id: String): Option[Space] = getGsSpaceById(id).map(gsSpace => createRestSpaceFromGsSpace(gsSpace))

  /** *********************************************** Deployments ************************************************/
  def getAllDeployments: List[ProcessingUnit] = admin.getProcessingUnits.getProcessingUnits.map(pu => createRestDeploymentFromGsProcessingUnit(pu)).sortBy(_.name).toList

  /**
   * Any lookup failure, including an unknown id, collapses to None.
   */
  def getDeployment(id: String): Option[ProcessingUnit] = getGsProcessingUnitById(id) match {
    case Success(pu) => Some(createRestDeploymentFromGsProcessingUnit(pu))
    case Failure(_) => None
  }

  // None if no processing unit holds the given space
  def getGsProcessingUnit(gsSpace: org.openspaces.admin.space.Space): Option[InternalProcessingUnit] = {
    // Linear scan over all processing units, returning the first whose space equals the given one.
    val gsProcessingUnits = admin.getProcessingUnits.getProcessingUnits

    // The cast of the Option is not checked at runtime because of erasure. The element is only
    // checked when a caller uses it as an InternalProcessingUnit.
    gsProcessingUnits.find(pu =>
      pu.getSpace != null // PU could have no container allocated thus no space
        && pu.getSpace.equals(gsSpace)).asInstanceOf[Option[InternalProcessingUnit]]
  }

  /**
   * Both "partitioned" and "partitioned-sync2backup" are reported as schema "partitioned" with
   * planned partitions and backups, and no instance count. Any other schema is reported as is,
   * with a null schema becoming None, and with the planned instance count. For example,
   * "sync_replicated" with 2 planned instances gives (Some("sync_replicated"), Some(2), None,
   * None).
   */
  def createDeploymentTopology(pu: InternalProcessingUnit): ProcessingUnitTopology = {
    val clusterSchema: String = pu.getClusterSchema

    val isPartitioned = "partitioned".equals(clusterSchema) || "partitioned-sync2backup".equals(clusterSchema)
    if (isPartitioned) {
      ProcessingUnitTopology(
        // schema
        Some("partitioned"),
        // instances
        None,
        // partitions
        Some(pu.getPlannedNumberOfPartitions),
        // backupsPerPartition
        Some(pu.getNumberOfBackups)
      )
    } else {
      ProcessingUnitTopology(
        // schema
        Option(pu.getClusterSchema),
        // instances
        Some(pu.getPlannedNumberOfInstances),
        // partitions
        None,
        // backupsPerPartition
        None
      )
    }
  }

  /**
   * Same schema mapping as the processing-unit version, but read from the live space. The
   * partition count is taken from getNumberOfInstances, and non-partitioned spaces report
   * getTotalNumberOfInstances.
   */
  def createDeploymentTopology(gsSpace: org.openspaces.admin.space.Space): ProcessingUnitTopology = {
    // Reads the schema from the first instance, so the space must have at least one instance, or
    // head throws NoSuchElementException.
    val schema: String = gsSpace.getInstances.head.getClusterInfo.getSchema

    val isPartitioned = "partitioned".equals(schema) || "partitioned-sync2backup".equals(schema)
    if (isPartitioned) {
      ProcessingUnitTopology(
        // schema
        Some("partitioned"),
        // instances
        None,
        // partitions
        Some(gsSpace.getNumberOfInstances),
        // backupsPerPartition
        Some(gsSpace.getNumberOfBackups)
      )
    } else {
      ProcessingUnitTopology(
        // schema
        Option(schema),
        // instances
        Some(gsSpace.getTotalNumberOfInstances),
        // partitions
        None,
        // backupsPerPartition
        None
      )
    }
  }

  /**
   * Zones are turned into Scala lists. Primary zones and both per-VM and per-machine limits are
   * always wrapped in Some, whatever their values.
   */
  def createDeploymentSLA(pu: org.openspaces.admin.pu.ProcessingUnit): ProcessingUnitSLA = {
    ProcessingUnitSLA(
      pu.isRequiresIsolation,
      pu.getRequiredContainerZones.getZones.asScala.toList,
      Some(pu.getPrimaryZones.asScala.toList),
      Some(pu.getMaxInstancesPerVM),
      Some(pu.getMaxInstancesPerMachine)
    )
  }

  /**
   * Gives None for an unknown space and otherwise its instance ids sorted ascending.
   */
  def getDeploymentsSpacesIdInstances(id: String): Option[List[String]] =
    getGsSpaceById(id).map(gsSpace => getSpaceInstancesIds(gsSpace))

  /**
   * Converts each instance through gigaInstance2Instance and sorts by id; an unknown space gives
   * None.
   */
  def getDeploymentsSpacesInstances(id: String): Option[List[com.mileren.manager.rest.model.SpaceInstance]] = {
    getGsSpaceById(id).map(x => x.getInstances.map(instance => gigaInstance2Instance(instance)).sortBy(_.id).toList)
  }

  /**
   * Two-step lookup: an unknown space or instance id becomes a Failure(IdNotFoundException). The
   * type ascription applies the implicit instance-statistics converter.
   */
  def getDeploymentsSpacesInstanceStatistics(id: String, instanceId: String): Try[SpaceInstanceOperationsStatistics] = {
    tryFindGsSpaceById(id) match {
      case Success(space) => tryFindSpaceInstance(space, instanceId).map(spaceInstance => spaceInstance.getStatistics: SpaceInstanceOperationsStatistics)
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Follows statistics, then replication statistics, then outgoing replication, and ascribes the
   * result so the implicit replication converter builds the REST value.
   */
  def getDeploymentsSpacesInstanceReplicationStatistics(id: String, instanceId: String): Try[SpaceInstanceReplicationStatistics] = {
    tryFindGsSpaceById(id) match {
      case Success(space) => tryFindSpaceInstance(space, instanceId).map(spaceInstance => spaceInstance.getStatistics.getReplicationStatistics.getOutgoingReplication: SpaceInstanceReplicationStatistics)
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Uses an exact id match and takes the first instance found. The failure message names both the
   * instance id and the space.
   */
  private def tryFindSpaceInstance(space: org.openspaces.admin.space.Space, instanceId: String): Try[org.openspaces.admin.space.SpaceInstance] = {
    space.getInstances.find { inst => inst.getId.equals(instanceId) } match {
      case Some(spaceInstance) => Success(spaceInstance)
      case None => Failure(new IdNotFoundException(s"Did not find space instance id [$instanceId] with space [${space.getName}]"))
    }
  }

  /**
   * A positive partition count deploys a partitioned space with one backup per partition when
   * backups is true and none otherwise. A zero or negative count leaves the deployment
   * unpartitioned. For example, partitions 2 with backups gives partitioned(2, 1) and the
   * description "Deploy space X with 2 partitions and backups".
   */
  def deploySpace(name: String, partitions: Int, backups: Boolean, requiresIsolation: Boolean)(implicit requestInfo: RequestInfo): Try[String] = {
    val numOfInstances = if (partitions == 0) 1 else if (backups) partitions * 2 else partitions
    val spaceDeployment: SpaceDeployment = new SpaceDeployment(name).requiresIsolation(requiresIsolation)

    if (partitions > 0) {
      val backupsPerPartition = if (backups) 1 else 0
      spaceDeployment.partitioned(partitions, backupsPerPartition)
    }

    // The deployment config is created before the request, and the status URL and description are
    // set on the request before it is submitted.
    val request = new DeployRequest(requestInfo, admin, spaceDeployment.create())
    request.statusUrl = Some(s"/spaces/$name")
    request.description = s"Deploy space $name"
    if (partitions > 0) {
      val backupsDesc = if (backups) "backups" else "without backups"
      request.description += s" with $partitions partitions and $backupsDesc"
    }
    // The returned Try is whatever the request manager's submit produces.
    requestManager.submit(request)
  }

  /**
   * Only statistics aggregated over primary instances are reported, converted by the implicit
   * space-statistics converter.
   */
  def getDeploymentsSpacesIdStatistics(id: String): Option[SpaceOperationsStatistics] =
    getGsSpaceById(id).map(x => x.getPrimariesStatistics: SpaceOperationsStatistics)

  /*--------------------------------------- demote API --------------------------------------*/

  val DEFAULT_MAX_SUSPEND_TIME = 15000L

  /**
    *
    * @param id              space id
    * @param instanceId      space instance id
    * @param maxSuspendTime  defaults to 15 seconds if not specified
    * @return the submitted request, or a Failure(DemoteFailedException) if the instance is not a primary
    */
  def demote(id: String, instanceId: String, maxSuspendTime: Option[String], restUser: Option[RestUser])(implicit requestInfo: RequestInfo): Try[String] = {
    // Starts at the 15000 ms default and is replaced only when a maxSuspendTime string is
    // supplied.
    var suspendTime = DEFAULT_MAX_SUSPEND_TIME
    if (maxSuspendTime.nonEmpty) {
      try {
        // A parse error ends demote early with a Failure whose message names the given string; the
        // return statements exit the whole method, not only the catch.
        suspendTime = StringUtils.parseDurationAsMillis(maxSuspendTime.get)
      } catch {
        case e: IllegalArgumentException => return Failure(new IllegalArgumentException(s"maxSuspendTime parameter ${maxSuspendTime.get} could not be parsed to a duration"))
        case e: NumberFormatException => return Failure(new NumberFormatException(s"maxSuspendTime parameter ${maxSuspendTime.get} could not be parsed to a duration"))
        case e: Exception => return Failure(e)
      }
    }

    // find space by id
    val instance = tryFindGsSpaceById(id) match {
      // An unknown space or instance id flows through as the same Failure.
      case Success(space) => tryFindSpaceInstance(space, instanceId)
      case Failure(e) => Failure(e)
    }

    // demote only a primary space instance
    instance match {
      case Success(spaceInstance) => {
        // Only a PRIMARY instance leads to a submitted request; BACKUP and NONE give a
        // DemoteFailedException failure without contacting the request manager.
        spaceInstance.getMode match {
          case SpaceMode.PRIMARY => {
            // The request carries the parsed suspend time in milliseconds and the optional calling
            // user.
            val request = new DemoteSpaceRequest(requestInfo, spaceInstance, suspendTime, restUser)
            request.description = s"Demote space instance $instanceId"
            requestManager.submit(request)
          }
          case SpaceMode.BACKUP => Failure(new DemoteFailedException(s"The space instance $instanceId is backup and cannot be demoted"))
          case SpaceMode.NONE => Failure(new DemoteFailedException(s"The space instance $instanceId mode is undetermined and it cannot be demoted"))
        }
      }
      case Failure(e) => Failure(e)
    }
  }

  /*--------------------------------------- quiesce API --------------------------------------*/
  /**
    * @return the submitted request, or a Failure(CouldNotPerformOperationException) if the processing unit is not stateful
    */
  def quiesce(id: String, description: Option[String])(implicit requestInfo: RequestInfo): Try[String] = {
    // Only STATEFUL processing units are quiesced; any other type fails before a request is built.
    getGsProcessingUnitById(id) match {
      case Success(pu) => {
        if (pu.getType != ProcessingUnitType.STATEFUL)
          return Failure(CouldNotPerformOperationException("Only stateful Processing Units can be quiesced"))

        // Requests the QUIESCED state with the caller's optional description.
        requestManager.submit(new QuiescePuRequest(requestInfo, pu, QuiesceState.QUIESCED, description))
      }
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Unlike quiesce, there is no type check; it always requests UNQUIESCED with no description when
   * the processing unit exists.
   */
  def unquiesce(id: String)(implicit requestInfo: RequestInfo): Try[String] = {
    getGsProcessingUnitById(id) match {
      case Success(pu) => requestManager.submit(new QuiescePuRequest(requestInfo, pu, QuiesceState.UNQUIESCED, None))
      case Failure(e) => Failure(e)
    }
  }

  /*--------------------------------------- delete API --------------------------------------*/
  def findDeploymentByResource(resource: String): Option[ProcessingUnit] =
    // Converts every deployment to the REST model and compares the resource field, which holds the
    // archive name. findPuByArchiveName does the same match on the admin objects without
    // conversion.
    getAllDeployments.find(x => x.resource == resource)

  /**
   * Passes this service into the UndeployRequest together with the keepFile flag.
   */
  def deleteDeployment(id: String, keepFile: Boolean)(implicit requestInfo: RequestInfo): Try[String] = {
    getGsProcessingUnitById(id) match {
      case Success(pu) => requestManager.submit(new UndeployRequest(requestInfo, pu, keepFile, this))
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Instances are converted and sorted by id; an unknown deployment id becomes a failure.
   */
  def getDeploymentInstances(id: String): Try[List[ProcessingUnitInstance]] = {
    getGsProcessingUnitById(id) match {
      case Success(pu) => Success(pu.getInstances.map(pui => puInstanceToDeploymentInstance(pui)).sortBy(_.id).toList)
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Filters by exact id. No match gives IdNotFoundException, otherwise the first match is
   * converted and returned.
   */
  def getDeploymentInstance(deploymentId: String, instanceId: String): Try[ProcessingUnitInstance] = {
    getGsProcessingUnitById(deploymentId) match {
      case Success(pu) => {
        val instances = pu.getInstances().filter(x => x.getId == instanceId)
        if (instances.length == 0) {
          Failure(new IdNotFoundException(s"Did not find processing unit instance [$instanceId]"))
        }
        else {
          Success(instances.map(pui => puInstanceToDeploymentInstance(pui)).toList.head)
        }
      }
      case Failure(e) => Failure(e)
    }
  }

  /**
   * An unknown space or instance fails. Otherwise the instance runtime details are ascribed so the
   * implicit per-class converter runs.
   */
  def getSpaceInstanceRuntimeDetails(id: String, instanceId: String): Try[SpaceInstanceTypesStatistics] = {
    tryFindGsSpaceById(id) match {
      case Success(space) => tryFindSpaceInstance(space, instanceId).map(spaceInstance => spaceInstance.getRuntimeDetails(): SpaceInstanceTypesStatistics)
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Uses runtime details for the whole space rather than for one instance.
   */
  def getSpaceRuntimeDetails(id: String): Try[SpaceTypesStatistics] = {
    tryFindGsSpaceById(id) match {
      case Success(space) => Success(space.getRuntimeDetails(): SpaceTypesStatistics)
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Defaults are an empty filter string, no columns and at most 10 results. The column list is
   * passed to QueryExecutor as a Java list.
   */
  def querySpace(id: String, instanceId: Option[String], typeName: String, filter: Option[String], columns: Option[List[String]], maxResults: Option[Int]): Try[SpaceQueryResult] = {
    tryFindSpace(id, instanceId) match {
      case Success(space) => Success(QueryExecutor.query(space, typeName, filter.getOrElse(""), columns.getOrElse(List()).asJava, maxResults.getOrElse(10)))
      case Failure(e) => Failure(e)
    }
  }

  /**
   * With no instance id this gives the space-wide GigaSpace proxy; with one it gives that
   * instance's own proxy, failing if the id is unknown.
   */
  def tryFindSpace(id: String, instanceId: Option[String]): Try[GigaSpace] = {
    tryFindGsSpaceById(id) match {
      case Success(space) =>
        if (instanceId.isEmpty) {
          Success(space.getGigaSpace)
        } else {
          tryFindSpaceInstance(space, instanceId.get) match {
            case Success(spaceInstance) => Success(spaceInstance.getGigaSpace)
            case Failure(e) => Failure(e)
          }
        }
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Refuses before submitting when the processing unit reports that it cannot take another
   * instance.
   */
  def incrementPu(id: String)(implicit requestInfo: RequestInfo): Try[String] = {
    getGsProcessingUnitById(id) match {
      case Success(pu) => {
        if (!pu.canIncrementInstance()) {
          Failure(new UnableToChangePuInstancesNumberException(s"Can't increment processing unit instance [$id]"))
        } else {
          requestManager.submit(new IncrementRequest(requestInfo, pu, admin))
        }
      }
      case Failure(e) => Failure(e)
    }
  }

  /**
   * The decrement capability is checked before the instance id is resolved, so a processing unit
   * that cannot decrement fails even for an unknown instance id.
   */
  def decrementPu(puId: String, instanceId: String)(implicit requestInfo: RequestInfo): Try[String] = {
    getGsProcessingUnitById(puId) match {
      case Success(pu) => {
        if (!pu.canDecrementInstance()) {
          Failure(new UnableToChangePuInstancesNumberException(s"Can't decrement processing unit instance [$instanceId]"))

        } else {
          getPuInstanceById(pu, instanceId) match {
            case Success(puInstance) => requestManager.submit(new DecrementRequest(requestInfo, puInstance))
            case Failure(e) => Failure(e)
          }
        }
      }
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Resolves the processing unit and its instance, then lets submitRelocatePuInstance handle the
   * target container.
   */
  def relocatePuInstance(puId: String, instanceId: String, containerId: Option[String])(implicit requestInfo: RequestInfo): Try[String] = {
    getProcessingUnitInstance(puId, instanceId) match {
      case Success(pui) => submitRelocatePuInstance(pui, containerId)
      case Failure(e) => Failure(e)
    }
  }

  /**
   * The environment check comes first, then the existence check. A missing stateful set gives
   * IdNotFoundException and a lookup exception is passed on as a Failure.
   */
  def patchStatefulSet(statefulSetName: String, patchesRequest: List[PatchJsonRequest])(implicit requestInfo: RequestInfo): Try[String] = {
    if (!isKubernetesEnv) {
      return Failure(new CouldNotPerformOperationException("Applicable only in Kubernetes environment"))
    }

    doesStatefulSetExist(statefulSetName) match {
      case Success(true) => requestManager.submit(new PatchRequest(requestInfo, statefulSetName, patchesRequest))
      case Success(false) => Failure(new IdNotFoundException(s"Did not find statefulSet [$statefulSetName]"))
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Compares the manager cluster type from the process-wide SystemInfo singleton with KUBERNETES.
   */
  private def isKubernetesEnv(): Boolean = {
    return SystemInfo.singleton().getManagerClusterInfo.getManagerClusterType.equals(ManagerClusterType.KUBERNETES)
  }

  /**
   * Try turns any exception from the Kubernetes lookup into a Failure instead of throwing.
   */
  private def doesStatefulSetExist(statefulSetName: String): Try[Boolean] = Try(KubernetesUtils.getInstance().existsStatefulSet(statefulSetName))

  /**
   * With no container id the relocate request carries None. With one, the id is matched against
   * the admin's current containers, and an unknown id fails without submitting.
   */
  private def submitRelocatePuInstance(pui: org.openspaces.admin.pu.ProcessingUnitInstance, containerId: Option[String])(implicit requestInfo: RequestInfo): Try[String] = {
    containerId match {
      case None => {
        requestManager.submit(new RelocateRequest(requestInfo, pui, None))
      }
      case Some(gscId) => {
        admin.getGridServiceContainers.getContainers.find(gsc => gsc.getId().equals(gscId)) match {
          case Some(gsc) => requestManager.submit(new RelocateRequest(requestInfo, pui, Some(gsc)))
          case None => Failure(new IdNotFoundException(s"Tried to relocate processing unit [${pui.getId}], but could not find container with id [$gscId]"))
        }
      }
    }
  }

  /**
   * Shared by relocation; the processing unit is resolved first, then the instance within it.
   */
  private def getProcessingUnitInstance(puId: String, instanceId: String): Try[org.openspaces.admin.pu.ProcessingUnitInstance] = {
    getGsProcessingUnitById(puId) match {
      case Success(pu) => getPuInstanceById(pu, instanceId)
      case Failure(e) => Failure(e)
    }
  }

  /**
   * Turns the Option lookup into a Try so callers can chain failures with a message naming the
   * space id.
   */
  private def tryFindGsSpaceById(id: String): Try[org.openspaces.admin.space.Space] = {
    getGsSpaceById(id) match {
      case Some(space) => Success(space)
      case None => Failure(new IdNotFoundException(s"Did not find space [$id]"))
    }
  }

  /**
   * Linear search by exact space name, taking the first match.
   */
  private def getGsSpaceById(id: String): Option[org.openspaces.admin.space.Space] =
    admin.getSpaces.getSpaces.find(x => x.getName == id)

  /**
   * The admin returns null for an unknown name, which becomes a Failure(IdNotFoundException).
   */
  private def getGsProcessingUnitById(id: String): Try[org.openspaces.admin.pu.ProcessingUnit] = {
    val pu = admin.getProcessingUnits.getProcessingUnit(id)
    if (pu != null)
      Success(pu)
    else
      Failure(new IdNotFoundException(s"Did not find Deployment [$id] "))
  }

  /**
   * Ids are sorted ascending as strings.
   */
  private def getSpaceInstancesIds(gsSpace: org.openspaces.admin.space.Space): List[String] =
    gsSpace.getInstances.map(gsSpaceInstance => gsSpaceInstance.getId).toList.sorted

  /**
   * Ids are sorted ascending as strings.
   */
  private def getProcessingUnitInstancesIds(gsProcessingUnit: org.openspaces.admin.pu.ProcessingUnit): List[String] =
    gsProcessingUnit.getInstances.map(gsProcessingUnitInstance => gsProcessingUnitInstance.getId).toList.sorted

  /**
   * A processing unit may hold several spaces; their names are returned sorted.
   */
  private def getSpaceNames(processingUnit: org.openspaces.admin.pu.ProcessingUnit): List[String] =
    processingUnit.getSpaces.map(_.getName).toList.sorted

  /**
   * Uses an exact id match and takes the first instance found.
   */
  private def getPuInstanceById(pu: org.openspaces.admin.pu.ProcessingUnit, instanceId: String): Try[org.openspaces.admin.pu.ProcessingUnitInstance] = {
    pu.getInstances.find(pui => pui.getId.equals(instanceId)) match {
      case Some(pui) => Success(pui)
      case None => Failure(new IdNotFoundException(s"Did not find processing unit instance [$instanceId]"))
    }
  }

  /**
   * Calling equals on resourceName means a processing unit with a null archive name simply does
   * not match; the first match is returned.
   */
  def findPuByArchiveName(resourceName: String): Option[org.openspaces.admin.pu.ProcessingUnit] =
    admin.getProcessingUnits.getProcessingUnits.find(pu => resourceName.equals(pu.getArchiveName))

  /**
    * Creates a processing unit deployment object based on given deployment request and uploaded resource.
    */
  private def createProcessingUnitDeployment(deploymentRequest: ProcessingUnitRequest): Try[ProcessingUnitDeployment] = {
    // The whole body runs inside Try, so each CouldNotPerformOperationException thrown by the
    // checks below becomes the returned Failure.
    Try {
      // Define parameter assertion functions
      def assertDefined(paramName: String, param: Option[Any]): Unit = {
        if (param.isEmpty)
          throw CouldNotPerformOperationException(paramName + " must be defined")
      }

      def assertNotDefined(paramName: String, param: Option[Any]) {
        if (param.isDefined)
          throw CouldNotPerformOperationException(paramName + " must not be defined")
      }

      def assertPositiveNumber(paramName: String, param: Option[Int]) {
        if (param.isDefined && param.get <= 0)
          throw CouldNotPerformOperationException(paramName + " must be a positive number")
      }

      def assertNonNegativeNumber(paramName: String, param: Option[Int]) {
        // Reads the value with get, so it may only be called for a defined option, as the
        // partitioned branch ensures.
        if (param.get < 0)
          throw CouldNotPerformOperationException(paramName + " must be a non-negative number")
      }


      // Find resource by name
      val resource = resourceManager.getDeploymentResource(deploymentRequest.resource) match {
        // A failed lookup is rethrown with the same message, and a missing file reports the
        // requested resource name.
        case Failure(x) => throw CouldNotPerformOperationException(x.getMessage)
        case Success(None) => throw CouldNotPerformOperationException(s"Could not find deployment file ${deploymentRequest.resource}")
        case Success(Some(file)) => file
      }

      // Prepare processing unit deployment object
      val processingUnitDeployment = new ProcessingUnitDeployment(resource)

      // Set pu name
      processingUnitDeployment.name(deploymentRequest.name)

      // Set topology if defined in request
      if (deploymentRequest.topology.isDefined) {
        // The topology is applied only when given in the request; otherwise the deployment keeps
        // its defaults.
        val topology = deploymentRequest.topology.get

        val schema = topology.schema
        val instances = topology.instances
        val partitions = topology.partitions
        val backupsPerPartition = topology.backupsPerPartition

        // With no schema, instances is optional but must be positive, and partitions and backups
        // must be absent. "partitioned" needs positive partitions, forbids instances, and takes
        // optional non-negative backups, which default to 0. The two replicated schemas need
        // positive instances and forbid partitions and backups. Any other name,
        // "partitioned-sync2backup" included, fails as unknown. For example, partitions 4 without
        // backups gives partitioned(4, 0).
        schema match {
          case None => {
            if (instances.isDefined) {
              assertPositiveNumber("instances", instances)
              processingUnitDeployment.numberOfInstances(instances.get)
            }
            assertNotDefined("partitions", partitions)
            assertNotDefined("backupsPerPartition", backupsPerPartition)
          }
          case Some("partitioned") => {
            assertNotDefined("instances", instances)
            assertDefined("partitions", partitions)
            assertPositiveNumber("partitions", partitions)
            if (backupsPerPartition.isDefined)
              assertNonNegativeNumber("backupsPerPartition", backupsPerPartition)

            processingUnitDeployment.partitioned(partitions.get, backupsPerPartition.getOrElse(0))
          }
          case Some(x@("async_replicated" | "sync_replicated")) => {
            assertDefined("instances", instances)
            assertPositiveNumber("instances", instances)
            assertNotDefined("partitions", partitions)
            assertNotDefined("backupsPerPartition", backupsPerPartition)

            // The first argument is true only for "async_replicated", so "sync_replicated" deploys
            // synchronous replication.
            processingUnitDeployment.replicated(x == "async_replicated", instances.get)
          }
          case Some(x) => throw CouldNotPerformOperationException("Unknown schema " + x)
        }
      }

      // Add SLA if defined in request
      if (deploymentRequest.sla.isDefined) {
        val sla = deploymentRequest.sla.get

        // Each requested zone is added to the deployment.
        sla.zones.foreach(processingUnitDeployment.addZone(_))
        if (sla.primaryZones.isDefined) {
          // Each primary zone is limited to 1 instance
          sla.primaryZones.get.foreach { primaryZone =>
            // Each primary zone is registered and then capped at one instance, in that order for
            // every zone.
            processingUnitDeployment.addPrimaryZone(primaryZone)
            processingUnitDeployment.maxInstancesPerZone(primaryZone, 1)
          }
        }
        // Isolation is always set when an SLA is present. The per-machine and per-VM limits are
        // applied only when defined, with map used only for its side effect.
        processingUnitDeployment.requiresIsolation(sla.requiresIsolation)
        sla.maxInstancesPerMachine.map(maxInstancesPerMachine => processingUnitDeployment.maxInstancesPerMachine(maxInstancesPerMachine))
        sla.maxInstancesPerVM.map(maxInstancesPerVM => processingUnitDeployment.maxInstancesPerVM(maxInstancesPerVM))
      }

      // Each context property pair is copied onto the deployment unchanged.
      if (deploymentRequest.contextProperties.isDefined) {
        val contextProperties = deploymentRequest.contextProperties.get
        contextProperties.foreach { case (key, value) => processingUnitDeployment.setContextProperty(key, value) }
      }

      processingUnitDeployment
    }
  }

  /**
   * Refuses when a processing unit with the requested name already exists. Validation failures
   * from createProcessingUnitDeployment pass through flatMap without submitting anything.
   */
  def deploy(deployment: ProcessingUnitRequest)(implicit requestInfo: RequestInfo): Try[String] = {
    val pu = admin.getProcessingUnits.getProcessingUnit(deployment.name)
    if (pu == null) {
      createProcessingUnitDeployment(deployment).flatMap(processingUnitDeployment => {
        // The config holder's name, not the request's, is used for the status URL and description.
        val puConfigHolder = processingUnitDeployment.create
        val deploymentRequest = new DeployRequest(requestInfo, admin, puConfigHolder)
        deploymentRequest.statusUrl = Some(s"/pus/${puConfigHolder.getName}")
        deploymentRequest.description = s"Deploy processing unit ${puConfigHolder.getName}"
        requestManager.submit(deploymentRequest)
      })
    }
    else
      Failure(CouldNotPerformOperationException(s"Processing unit ${deployment.name} already exists"))
  }

  /**
   * Managers are asked to delete the name without its last extension. For example, "my.app.jar"
   * becomes "my.app", and a name with no dot is used unchanged.
   */
  def deleteResource(resourceName: String, failIfMissing: Boolean): Try[Unit] = {

    // Remove the resource from the deploy folder of every manager
    val extPos = resourceName.lastIndexOf('.')
    val resourceNoExtensionName = if (extPos == -1) resourceName else resourceName.substring(0, extPos)
    logger.debug(s"Deleting resource [$resourceName] / [$resourceNoExtensionName]")

    // A manager that throws or returns false is only logged and the loop moves on; manager results
    // never affect the returned value.
    admin.getGridServiceManagers.getManagers().toList.foreach(m =>
      Try(m.deleteResource(resourceNoExtensionName)) match {
        case Failure(e) => logger.warn(s"could not delete resource $resourceName from deploy folder on host ${m.getMachine.getHostAddress}" + "caused by: " + e)
        case Success(false) => logger.warn(s"could not delete resource $resourceName from deploy folder on host ${m.getMachine.getHostAddress}")
        case Success(true) => Success(true)
      })

    // The result is decided only by the local resource manager. An existing resource returns the
    // result of removeDeploymentResource. A missing one fails with FileNotFoundException when
    // failIfMissing is set and succeeds otherwise, and a lookup failure is passed on.
    resourceManager.getDeploymentResource(resourceName) match {
      case Success(Some(file)) =>
        resourceManager.removeDeploymentResource(resourceName)
      case Success(None) if (failIfMissing) => Failure(new FileNotFoundException(s"resource does not exist - $resourceName"))
      case Success(None) => Success(())
      case Failure(e) => Failure(e)
    }
  }

}
