/*
 * Declares the case classes the routes answer or take as bodies, with optional fields as Option.
 * The three LinkedHashMap subclasses keep insertion order, so their entries keep the order in
 * which they were added.
 */
package com.mileren.manager.rest.model

import scala.collection.mutable

// The JSON the REST server reads and writes. Models with a twin in 006_java keep its field names
// and order.

case class EnvironmentInfo(revision: String, managerClusterType: String, managers: List[String])

/**
 * Mirrors RequestWrapper: status is one of the RequestStatus strings, submitted and completed are
 * epoch milliseconds, and completed and error are set only once the request finishes.
 */
case class Request(id: String, description: String, status: String, submitted: Long, completed: Option[Long],
                   statusUrl: Option[String], error: Option[String])

/**
 * containers lists container ids sorted, and name is the host name by which HostService looks the
 * host up.
 */
case class Host(name: String, address: String, containers: List[String])

/**
 * A grid service container: hostId is its machine's host name, and processingUnitInstances holds
 * the instance ids sorted.
 */
case class ProcessingUnitInstanceContainer(id: String, pid: Long, hostId: String, zones: List[String],
                                           processingUnitInstances: List[String])

/**
 * host must match a machine's host name, or HostService fails with IdNotFoundException; the
 * options pass unchanged to StartContainerRequest.
 */
case class CreateContainerRequest(host: String, memory: Option[String], zone: Option[String],
                                  vmArguments: Option[List[String]])

/**
 * Copied field by field from the container's virtual machine details.
 */
case class JvmDetails(pid: Long, vmName: String, vmVersion: String, vmVendor: String, startTime: Long,
                      memoryHeapInitInBytes: Long, memoryHeapMaxInBytes: Long, memoryNonHeapInitInBytes: Long,
                      memoryNonHeapMaxInBytes: Long, inputArguments: List[String], classPath: String)

/**
 * Copied field by field from the container's virtual machine statistics at the moment of the call.
 */
case class JvmStatistics(timestamp: Long, uptime: Long, memoryHeapCommittedInBytes: Long, memoryHeapUsedInBytes: Long,
                         memoryNonHeapCommittedInBytes: Long, memoryNonHeapUsedInBytes: Long, threadCount: Int,
                         peakThreadCount: Int, gcCount: Long, gcTime: Long)

/**
 * Copied from the container's transport details; isSslEnabled takes its sslEnabled flag.
 */
case class TransportDetails(hostAddress: String, hostName: String, bindHost: String, port: Int, minThreads: Int,
                            maxThreads: Int, isSslEnabled: Boolean)

/**
 * completedTaskPerSecond is 0.0 on the first call for a container; activeThreadsPerc is active
 * threads times 100 over the maximum, e.g. 5 of 20 gives 25.0.
 */
case class TransportStatistics(timestamp: Long, completedTaskCount: Long, completedTaskPerSecond: Double,
                               activeThreadsCount: Int, activeThreadsPerc: Double, queueSize: Int)

/**
 * id carries the operating system details' uid.
 */
case class OperatingSystemDetails(id: String, name: String, timeDelta: Long, currentTimeInMillis: Long, arch: String,
                                  version: String, availableProcessors: Int, totalSwapSpaceSizeInBytes: Long,
                                  totalPhysicalMemorySizeInBytes: Long, hostName: String, hostAddress: String,
                                  vendor: String, vendorCodeName: String, vendorName: String, vendorVersion: String)

/**
 * cpuPercFormatted is cpuPerc to one decimal with a percent sign, e.g. 12.345 gives "12.3%".
 */
case class OperatingSystemStatistics(timestamp: Long, adminTimestamp: Long, freeSwapSpaceSizeInBytes: Long,
                                     freePhysicalMemorySizeInBytes: Long, actualFreePhysicalMemorySizeInBytes: Long,
                                     physicalMemoryUsedPerc: Double, cpuPerc: Double, cpuPercFormatted: String,
                                     actualMemoryUsed: Long)

/**
 * Every field is optional, so a request may give only part of the topology.
 */
case class ProcessingUnitTopology(schema: Option[String], instances: Option[Int], partitions: Option[Int],
                                  backupsPerPartition: Option[Int])

/**
 * requiresIsolation and zones are required; the remaining limits are optional.
 */
case class ProcessingUnitSLA(requiresIsolation: Boolean, zones: List[String], primaryZones: Option[List[String]],
                             maxInstancesPerVM: Option[Int], maxInstancesPerMachine: Option[Int])

/**
 * description is optional next to the quiesced flag.
 */
case class QuiesceDetails(quiesced: Boolean, description: Option[String])

/**
 * Refers to its spaces and instances by name or id strings rather than nesting them.
 */
case class ProcessingUnit(name: String, processingUnitType: String, resource: String, topology: ProcessingUnitTopology,
                          sla: ProcessingUnitSLA, spaces: List[String], canUndeploy: Boolean, status: String,
                          quiesceDetails: QuiesceDetails, instances: List[String])

/**
 * resource, together with name, is required; topology, sla and context properties may each be left
 * out.
 */
case class ProcessingUnitRequest(resource: String, name: String, topology: Option[ProcessingUnitTopology],
                                 sla: Option[ProcessingUnitSLA], contextProperties: Option[Map[String, String]])

/**
 * hostId and containerId are the ids used by the host and container routes.
 */
case class ProcessingUnitInstance(id: String, processingUnitName: String, hostId: String, containerId: String,
                                  partitionId: Int, backupId: Int)

/**
 * instances lists instance ids, which spacesIdInstancesInstanceIdGet matches against
 * SpaceInstance.id.
 */
case class Space(name: String, processingUnitName: String, topology: ProcessingUnitTopology, instances: List[String])

/**
 * suspendType is a string, embedded in each SpaceInstance.
 */
case class SuspendInfo(suspendType: String)

/**
 * id is the value matched by the instance routes of SpacesApi.
 */
case class SpaceInstance(id: String, mode: String, partitionId: Int, backupId: Int, hostId: String, containerId: String,
                         suspendInfo: SuspendInfo)

/**
 * Space-wide operation counts paired with their per-second rates.
 */
case class SpaceOperationsStatistics(size: Int, timestamp: Long, writeCount: Long, writePerSecond: Double,
                                     readCount: Long, readPerSecond: Double, takeCount: Long, takePerSecond: Double,
                                     updateCount: Long, updatePerSecond: Double, changeCount: Long,
                                     changePerSecond: Double, notifyRegistrationCount: Long,
                                     notifyRegistrationPerSecond: Double, notifyTriggerCount: Long,
                                     notifyTriggerPerSecond: Double, notifyAckCount: Long, notifyAckPerSecond: Double,
                                     executeCount: Long, executesPerSecond: Double, objectCount: Long,
                                     notifyTemplateCount: Long, activeConnectionCount: Long,
                                     activeTransactionCount: Long)

/**
 * Like the space-wide statistics, but for one instance and with the admin timestamp added.
 */
case class SpaceInstanceOperationsStatistics(adminTimestamp: Long, timestamp: Long, writeCount: Long,
                                             writePerSecond: Double, readCount: Long, readPerSecond: Double,
                                             takeCount: Long, takePerSecond: Double, updateCount: Long,
                                             updatePerSecond: Double, changeCount: Long, changePerSecond: Double,
                                             notifyRegistrationCount: Long, notifyRegistrationPerSecond: Double,
                                             notifyTriggerCount: Long, notifyTriggerPerSecond: Double,
                                             notifyAckCount: Long, notifyAckPerSecond: Double, executeCount: Long,
                                             executesPerSecond: Double, objectCount: Long, notifyTemplateCount: Long,
                                             activeConnectionCount: Long, activeTransactionCount: Long)

/**
 * Statistics of one replication channel, stored in ReplicationChannels under the target member
 * name.
 */
case class ReplicationChannelStatistics(lastKeyToReplicate: Long, lastConfirmedKeyFromTarget: Long,
                                        channelState: String, replicationMode: String, sendPacketsPerSecond: Double,
                                        numberOfReplicatedPackets: Long, inconsistencyReason: String, sentBytes: Long,
                                        receivedBytes: Long, sendBytesPerSecond: Double, receiveBytesPerSecond: Double,
                                        sendBytesPerPacket: Long, redologRetainedSize: Long, weight: Long,
                                        operatingMode: String)

/** Channel statistics by target member name. */
class ReplicationChannels extends mutable.LinkedHashMap[String, ReplicationChannelStatistics]

/**
 * Redo-log figures of one instance together with its channels in insertion order.
 */
case class SpaceInstanceReplicationStatistics(lastKeyInRedoLog: Long, firstKeyInRedoLog: Long, lastConfirmedKey: Long,
                                              redoLogSize: Long, redoLogMemoryPacketCount: Long,
                                              redoLogExternalStoragePacketCount: Long,
                                              redoLogExternalStorageSpaceUsed: Long, channels: ReplicationChannels)

/**
 * Entry and notify-template counts for one type.
 */
case class SpaceTypeStatistics(entries: Int, notifyTemplates: Int)

/** Type statistics by type name. */
class SpaceTypesStatistics extends mutable.LinkedHashMap[String, SpaceTypeStatistics]

/** Type statistics of one instance by type name. */
class SpaceInstanceTypesStatistics extends mutable.LinkedHashMap[String, SpaceTypeStatistics]

/**
 * Wraps one query row as a list of strings.
 */
case class StringCollection(values: List[String])

/**
 * Each row holds its values as strings in a StringCollection.
 */
case class SpaceQueryResult(columns: List[String], rows: List[StringCollection], hasMore: Boolean)

// Spark applications carry the fields of Spark's standalone REST submission protocol; appResource
// names a jar uploaded to /spark/applications/resources.
case class SparkApplicationRequest(appResource: String, mainClass: String, appArgs: Option[List[String]],
                                   sparkProperties: Option[Map[String, String]],
                                   environmentVariables: Option[Map[String, String]])

/**
 * Only submissionId and driverState are required; the worker fields are optional.
 */
case class SparkApplication(submissionId: String, driverState: String, workerId: Option[String],
                            workerHostPort: Option[String])

/**
 * One operation of a patch body, with op, path and value all as strings.
 */
case class PatchJsonRequest(op: String, path: String, value: String)
