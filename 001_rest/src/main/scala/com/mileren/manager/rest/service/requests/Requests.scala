/*
 * Defines the tracked requests that the REST services hand to the request manager. Grid operations
 * run as AsyncRequest work on a shared daemon pool, while the two Spark requests act in start and
 * poll the master in tryComplete. start must run before tryComplete, because tryComplete reads the
 * future that start stores. An AsyncRequest ends through setCompleted once its work has returned
 * and its done check holds, so deploy and increment also wait for the unit to become intact.
 */
package com.mileren.manager.rest.service.requests

import java.util.concurrent.{Callable, ExecutionException, Executors, Future}

import com.mileren.admin.quiesce.QuiesceState
import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}
import com.mileren.manager.rest.security.{RestUser, SecurityUtils}
import com.mileren.manager.rest.service.{DeploymentsService, SparkService}
import org.openspaces.admin.gsc.GridServiceContainer
import org.openspaces.admin.internal.admin.DefaultAdmin
import org.openspaces.admin.machine.Machine
import org.openspaces.admin.pu.config.ProcessingUnitConfig
import org.openspaces.admin.pu.{ProcessingUnit, ProcessingUnitInstance, ProcessingUnitStatus}
import org.openspaces.admin.space.SpaceInstance

import scala.collection.JavaConverters._

object AsyncRequest {
  /**
   * The cached pool gives each concurrent piece of work a thread and reuses idle ones; daemon
   * threads do not keep the JVM alive at exit.
   */
  private val executor = Executors.newCachedThreadPool((r: Runnable) => {
    val thread = new Thread(r, "rest-request-work")
    thread.setDaemon(true)
    thread
  })
}

/**
 * A request whose work runs in the background; it completes when the work is done and, where a
 * request says so, the grid has reached the state it asked for.
 */
abstract class AsyncRequest(info: RequestInfo) extends RequestWrapper(info) {
  /**
   * Written by start and read by tryComplete on another thread, hence volatile; it is null until
   * start runs.
   */
  @volatile private var work: Future[_] = _

  def run(): Unit

  /**
   * Defaults to true, so a request completes as soon as run returns; an override adds a wait for
   * grid state.
   */
  def done: Boolean = true

  override def start(): Unit = work = AsyncRequest.executor.submit(new Callable[Unit] {
    override def call(): Unit = run()
  })

  /**
   * Does nothing until the future is done. get then only rethrows: an exception from run arrives
   * wrapped as ExecutionException, and its cause becomes the request's error. If done is still
   * false, a later call checks again.
   */
  override def tryComplete(): Unit = if (work.isDone) {
    try {
      work.get()
      if (done) setCompleted()
    } catch {
      case e: ExecutionException => setCompleted(e.getCause)
    }
  }
}

class DeployRequest(info: RequestInfo, admin: DefaultAdmin, config: ProcessingUnitConfig) extends AsyncRequest(info) {
  /**
   * Assigned by run on a pool thread and read by done on the polling thread.
   */
  @volatile private var unit: ProcessingUnit = _

  /**
   * Deploys through the first grid service manager; with none, head throws and the request fails
   * with that error.
   */
  override def run(): Unit = unit = admin.getGridServiceManagers.getManagers.head.deploy(config)

  /**
   * Only reached after run returned normally, so unit is already set.
   */
  override def done: Boolean = unit.getStatus == ProcessingUnitStatus.INTACT
}

class UndeployRequest(info: RequestInfo, pu: ProcessingUnit, keepFile: Boolean, deploymentsService: DeploymentsService)
  extends AsyncRequest(info) {
  description = s"Undeploy processing unit ${pu.getName}"

  override def run(): Unit = {
    // The archive is deleted only after undeploy, since an archive still used by a deployed unit
    // is refused (the tests expect 423).
    pu.undeploy()
    if (!keepFile && pu.getArchiveName != null) {
      // .get rethrows a deletion failure so the request ends with it; failIfMissing = false lets
      // an already missing file pass.
      deploymentsService.deleteResource(pu.getArchiveName, failIfMissing = false).get
    }
  }
}

class IncrementRequest(info: RequestInfo, pu: ProcessingUnit, admin: DefaultAdmin) extends AsyncRequest(info) {
  description = s"Add an instance to processing unit ${pu.getName}"

  override def run(): Unit = pu.incrementInstance()

  /**
   * Waits for the unit to be intact again, not just for the increment call to return.
   */
  override def done: Boolean = pu.getStatus == ProcessingUnitStatus.INTACT
}

class DecrementRequest(info: RequestInfo, instance: ProcessingUnitInstance) extends AsyncRequest(info) {
  description = s"Remove processing unit instance ${instance.getId}"

  override def run(): Unit = instance.decrement()
}

class RelocateRequest(info: RequestInfo, instance: ProcessingUnitInstance, container: Option[GridServiceContainer])
  extends AsyncRequest(info) {
  description = s"Relocate processing unit instance ${instance.getId}" + container.map(c => s" to ${c.getId}").getOrElse("")

  /**
   * Without a container, relocate receives null; the tests expect the instance to end up in
   * another container.
   */
  override def run(): Unit = instance.relocate(container.orNull)
}

class QuiescePuRequest(info: RequestInfo, pu: ProcessingUnit, state: QuiesceState, quiesceDescription: Option[String])
  extends AsyncRequest(info) {
  description = s"${if (state == QuiesceState.QUIESCED) "Quiesce" else "Unquiesce"} processing unit ${pu.getName}"

  /**
   * Any state other than QUIESCED unquiesces; the description is used only when quiescing, as null
   * when absent.
   */
  override def run(): Unit = if (state == QuiesceState.QUIESCED) pu.quiesce(quiesceDescription.orNull) else pu.unquiesce()
}

class DemoteSpaceRequest(info: RequestInfo, instance: SpaceInstance, maxSuspendTime: Long, restUser: Option[RestUser])
  extends AsyncRequest(info) with SecurityUtils {

  /**
   * Demotes with credentials built from the calling REST user, if there is one.
   */
  override def run(): Unit = instance.demote(maxSuspendTime, toCredentialsProvider(restUser))
}

class StartContainerRequest(info: RequestInfo, machine: Machine, memory: Option[String], zone: Option[String],
                            vmArguments: Option[List[String]]) extends AsyncRequest(info) {
  description = s"Start container on host ${machine.getHostName}"

  /**
   * An unset memory or zone is passed as null, and missing VM arguments as an empty Java list.
   */
  override def run(): Unit = machine.startGridServiceContainer(memory.orNull, zone.orNull, vmArguments.getOrElse(Nil).asJava)
}

class RestartContainerRequest(info: RequestInfo, container: GridServiceContainer) extends AsyncRequest(info) {
  description = s"Restart container ${container.getId}"

  override def run(): Unit = container.restart()
}

class KillContainerRequest(info: RequestInfo, container: GridServiceContainer) extends AsyncRequest(info) {
  description = s"Kill container ${container.getId}"

  override def run(): Unit = container.kill()
}

object SparkApplicationStates {
  /**
   * Driver states counted as still in progress; any other state ends a tracked Spark request.
   */
  val Running = Set("SUBMITTED", "RUNNING", "RELAUNCHING", "UNKNOWN")
}

/** Follows a submitted Spark application until it ends; it fails unless the application finished. */
class SparkApplicationSubmitRequest(info: RequestInfo, sparkService: SparkService, submissionId: String)
  extends RequestWrapper(info) {
  description = s"Spark application $submissionId"
  // A relative path; RequestService prefixes it with the base URL.
  statusUrl = Some(s"/spark/applications/$submissionId")

  /**
   * Starting only polls once, because submitApplication already sent the submission.
   */
  override def start(): Unit = tryComplete()

  /**
   * .get makes tryComplete throw when the master cannot be read, instead of completing the
   * request.
   */
  override def tryComplete(): Unit = sparkService.getApplication(submissionId).get.driverState match {
    case "FINISHED" => setCompleted()
    // For example KILLED or FAILED ends the request with an error; only FINISHED succeeds.
    case state if !SparkApplicationStates.Running(state) => setCompleted(new Exception(s"Spark application $submissionId ended $state"))
    case _ => // still running
  }
}

/** Kills a Spark application and completes once the master reports it ended. */
class KillSparkApplicationRequest(info: RequestInfo, sparkService: SparkService, submissionId: String)
  extends RequestWrapper(info) {
  description = s"Kill Spark application $submissionId"
  statusUrl = Some(s"/spark/applications/$submissionId")

  /**
   * The kill is sent when the request starts, and .get makes a refused kill throw from start.
   */
  override def start(): Unit = sparkService.kill(submissionId).get

  override def tryComplete(): Unit =
    // Completes without an error for any state that has ended, FAILED included.
    if (!SparkApplicationStates.Running(sparkService.getApplication(submissionId).get.driverState)) setCompleted()
}
