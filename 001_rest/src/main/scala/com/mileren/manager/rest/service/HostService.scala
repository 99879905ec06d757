/*
 * Answers host and container queries from the admin by mapping its objects to the model case
 * classes, sorting lists by id or name. Starting, restarting and killing a container are not done
 * here: each is wrapped in a request object and submitted to the implicit RequestManager, and the
 * caller gets the request id. Unknown ids fail with IdNotFoundException. The only state is the
 * last transport statistics per container, used to derive a task rate.
 */
package com.mileren.manager.rest.service

import com.mileren.manager.rest.model._
import com.mileren.manager.rest.requests.{RequestInfo, RequestManager}
import com.mileren.manager.rest.service.requests.{KillContainerRequest, RestartContainerRequest, StartContainerRequest}
import org.openspaces.admin.gsc.GridServiceContainer
import org.openspaces.admin.internal.admin.DefaultAdmin
import org.openspaces.admin.machine.Machine

import scala.collection.JavaConverters._
import scala.collection.concurrent.TrieMap
import scala.util.{Failure, Success, Try}

/**
 * The hosts of the grid and the containers on them. Hosts are known by host name.
 */
class HostService(admin: DefaultAdmin)(implicit requestManager: RequestManager) {

  /**
   * Keyed by container id and concurrent because routes may read it at once; entries are replaced
   * on each call, never removed.
   */
  private val lastTransportStatistics = TrieMap[String, org.openspaces.admin.transport.TransportStatistics]()

  private def findContainer(id: String): Try[GridServiceContainer] =
    // Scans all containers on each call; the first match by id wins.
    admin.getGridServiceContainers.getContainers.find(_.getId == id) match {
      case Some(container) => Success(container)
      case None => Failure(new IdNotFoundException(s"Did not find container [$id]"))
    }

  private def findMachine(id: String): Try[Machine] =
    // Hosts are matched by host name, not address.
    admin.getMachines.getMachines.find(_.getHostName == id) match {
      case Some(machine) => Success(machine)
      case None => Failure(new IdNotFoundException(s"Did not find host [$id]"))
    }

  private def toContainer(container: GridServiceContainer): ProcessingUnitInstanceContainer =
    ProcessingUnitInstanceContainer(container.getId, container.getVirtualMachine.getDetails.pid,
      container.getMachine.getHostName, container.getZones.asScala.toList,
      container.getProcessingUnitInstances.map(_.getId).toList.sorted)

  private def toHost(machine: Machine): Host =
    Host(machine.getHostName, machine.getHostAddress, machine.getGridServiceContainers.map(_.getId).toList.sorted)

  def getContainers(): List[ProcessingUnitInstanceContainer] =
    admin.getGridServiceContainers.getContainers.map(toContainer).sortBy(_.id).toList

  def getContainer(id: String): Try[ProcessingUnitInstanceContainer] = findContainer(id).map(toContainer)

  def startContainer(host: String, memory: Option[String], zone: Option[String], vmArguments: Option[List[String]])
                    (implicit requestInfo: RequestInfo): Try[String] =
    // An unknown host fails before anything is submitted, and a full request manager returns its
    // own Failure.
    findMachine(host).flatMap(m => requestManager.submit(new StartContainerRequest(requestInfo, m, memory, zone, vmArguments)))

  def restartContainer(id: String)(implicit requestInfo: RequestInfo): Try[String] =
    findContainer(id).flatMap(container => requestManager.submit(new RestartContainerRequest(requestInfo, container)))

  def killContainer(id: String)(implicit requestInfo: RequestInfo): Try[String] =
    findContainer(id).flatMap(container => requestManager.submit(new KillContainerRequest(requestInfo, container)))

  def getContainerVirtualMachineDetails(id: String): Try[JvmDetails] = findContainer(id).map { container =>
    val d = container.getVirtualMachine.getDetails
    JvmDetails(d.pid, d.vmName, d.vmVersion, d.vmVendor, d.startTime, d.memoryHeapInitInBytes, d.memoryHeapMaxInBytes,
      d.memoryNonHeapInitInBytes, d.memoryNonHeapMaxInBytes, d.inputArguments.asScala.toList, d.classPath)
  }

  def getContainerVirtualMachineStatistics(id: String): Try[JvmStatistics] = findContainer(id).map { container =>
    val s = container.getVirtualMachine.getStatistics
    JvmStatistics(s.timestamp, s.uptime, s.memoryHeapCommittedInBytes, s.memoryHeapUsedInBytes,
      s.memoryNonHeapCommittedInBytes, s.memoryNonHeapUsedInBytes, s.threadCount, s.peakThreadCount, s.gcCount, s.gcTime)
  }

  def getContainerTransportDetails(id: String): Try[TransportDetails] = findContainer(id).map { container =>
    val d = container.getTransportDetails
    TransportDetails(d.hostAddress, d.hostName, d.bindHost, d.port, d.minThreads, d.maxThreads, d.sslEnabled)
  }

  /** Rates are counted since the container's previous statistics. */
  def getContainerTransportStatistics(id: String): Try[TransportStatistics] = findContainer(id).map { container =>
    val s = container.getTransportStatistics
    // put answers the previous sample; a rate is derived only when it is older, e.g. 1000 tasks at
    // 10000 then 1500 at 12000 gives 500*1000/2000 = 250.0, and otherwise 0.0.
    val perSecond = lastTransportStatistics.put(id, s).filter(_.timestamp < s.timestamp)
      .map(p => (s.completedTaskCount - p.completedTaskCount) * 1000.0 / (s.timestamp - p.timestamp)).getOrElse(0.0)
    // Doubles are used so the percentage keeps fractions, e.g. 3 of 8 threads gives 37.5.
    TransportStatistics(s.timestamp, s.completedTaskCount, perSecond, s.activeThreadsCount,
      s.activeThreadsCount * 100.0 / s.maxThreads, s.queueSize)
  }

  def getAllHosts(): List[Host] = admin.getMachines.getMachines.map(toHost).sortBy(_.name).toList

  def getHost(id: String): Try[Host] = findMachine(id).map(toHost)

  def getContainersOfHostById(id: String): Try[List[ProcessingUnitInstanceContainer]] =
    findMachine(id).map(_.getGridServiceContainers.map(toContainer).sortBy(_.id).toList)

  def getHostDetailsOs(id: String): Try[OperatingSystemDetails] = findMachine(id).map { machine =>
    val d = machine.getOperatingSystemDetails
    // The model's id takes the details' uid.
    OperatingSystemDetails(d.uid, d.name, d.timeDelta, d.currentTimeInMillis, d.arch, d.version, d.availableProcessors,
      d.totalSwapSpaceSizeInBytes, d.totalPhysicalMemorySizeInBytes, d.hostName, d.hostAddress, d.vendor,
      d.vendorCodeName, d.vendorName, d.vendorVersion)
  }

  def getHostStatisticsOs(id: String): Try[OperatingSystemStatistics] = findMachine(id).map { machine =>
    val s = machine.getOperatingSystemStatistics
    // Formats to one decimal, e.g. 7.25 gives "7.3%" or "7.2%" depending on rounding of the
    // double.
    OperatingSystemStatistics(s.timestamp, s.adminTimestamp, s.freeSwapSpaceSizeInBytes, s.freePhysicalMemorySizeInBytes,
      s.actualFreePhysicalMemorySizeInBytes, s.physicalMemoryUsedPerc, s.cpuPerc, f"${s.cpuPerc}%.1f%%", s.actualMemoryUsed)
  }
}
