/*
 * Stores uploads as plain files in one folder per kind and answers the path each is served at.
 * Every name is cut to its last path element before use, so files never land outside the folder.
 * Failures are returned in Try.
 */
package com.mileren.manager.rest.resources.simple

import java.io.{File, FileNotFoundException, InputStream}
import java.nio.file.{Files, StandardCopyOption}

import com.mileren.manager.rest.resources.ResourceManager

import scala.util.Try

/**
 * Keeps each kind of upload in its own folder, under the file's own name without any directories.
 */
class SimpleResourceManager(deploymentsFolder: File, sparkApplicationsFolder: File) extends ResourceManager {

  private def names(folder: File): Seq[String] =
    // listFiles gives null for a missing folder, which becomes an empty list; subfolders are
    // skipped and names are sorted.
    Option(folder.listFiles()).map(_.filter(_.isFile).map(_.getName).sorted.toSeq).getOrElse(Seq())

  private def add(folder: File, fileName: String, inputStream: InputStream, path: String): Try[String] = Try {
    // Drops directories, so "../x/a.jar" is stored as "a.jar".
    val name = new File(fileName).getName
    // Creates the folder on first upload; the copy overwrites a file of the same name.
    Files.createDirectories(folder.toPath)
    Files.copy(inputStream, new File(folder, name).toPath, StandardCopyOption.REPLACE_EXISTING)
    s"/$path/$name"
  }

  /**
   * The only check is that a regular file of the stripped name exists.
   */
  private def find(folder: File, name: String): Option[File] = Option(new File(folder, new File(name).getName)).filter(_.isFile)

  private def remove(folder: File, name: String): Try[Unit] = Try {
    find(folder, name) match {
      case Some(file) => Files.delete(file.toPath)
      // SparkApi answers this exception type with 404.
      case None => throw new FileNotFoundException(s"resource does not exist - $name")
    }
  }

  override def getDeploymentsResourcesNames: Seq[String] = names(deploymentsFolder)

  override def addDeploymentResource(fileName: String, inputStream: InputStream): Try[String] =
    add(deploymentsFolder, fileName, inputStream, "resources")

  override def getDeploymentResource(name: String): Try[Option[File]] = Try(find(deploymentsFolder, name))

  override def removeDeploymentResource(name: String): Try[Unit] = remove(deploymentsFolder, name)

  override def getSparkApplicationsResourcesNames: Seq[String] = names(sparkApplicationsFolder)

  override def addSparkApplicationResource(fileName: String, inputStream: InputStream): Try[String] =
    add(sparkApplicationsFolder, fileName, inputStream, "spark-applications")

  override def getSparkApplicationResource(name: String): Option[File] = find(sparkApplicationsFolder, name)

  override def removeSparkApplicationResource(name: String): Try[Unit] = remove(sparkApplicationsFolder, name)
}
