/*
 * Declares the exception types the services return inside Failure; each carries only its message,
 * and ResourceInUseException also names a deployment.
 */
package com.mileren.manager.rest.service

// The failures the services return, which ServletSupport.getOrHalt maps to HTTP statuses.

class IdNotFoundException(message: String) extends Exception(message)

class UnableToChangePuInstancesNumberException(message: String) extends Exception(message)

class VirtualMachineDetailsNotAvailableException(message: String) extends Exception(message)

class VirtualMachineStatisticsNotAvailableException(message: String) extends Exception(message)

class TransportStatisticsNotAvailableException(message: String) extends Exception(message)

class UnableToSubmitRequestException(message: String) extends Exception(message)

case class CouldNotPerformOperationException(message: String) extends Exception(message)

/**
 * deploymentName identifies the deployment still using the resource.
 */
case class ResourceInUseException(message: String, deploymentName: String) extends Exception(message)
