package com.mileren.manager.rest.resources

import java.io.{File, InputStream}

import scala.util.Try

/**
 * The files uploaded to the server: processing-unit archives, served at /resources/NAME, and
 * Spark application jars, served at /spark-applications/NAME.
 */
trait ResourceManager {

  def getDeploymentsResourcesNames: Seq[String]

  /** Stores the archive and answers the path it is served at. */
  def addDeploymentResource(fileName: String, inputStream: InputStream): Try[String]

  def getDeploymentResource(name: String): Try[Option[File]]

  def removeDeploymentResource(name: String): Try[Unit]

  def getSparkApplicationsResourcesNames: Seq[String]

  /** Stores the jar and answers the path it is served at. */
  def addSparkApplicationResource(fileName: String, inputStream: InputStream): Try[String]

  def getSparkApplicationResource(name: String): Option[File]

  def removeSparkApplicationResource(name: String): Try[Unit]
}
