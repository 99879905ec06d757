package com.mileren.manager.rest.util

import grizzled.slf4j.Logger
import org.openspaces.admin.internal.admin.DefaultAdmin

/**
 * The admin the REST server shares with whatever else runs in its JVM; it reports the grid once
 * begun.
 */
class RestAdmin extends DefaultAdmin {

  private val logger = Logger(getClass)

  override def begin(): Unit = {
    super.begin()
    logger.info(s"Admin began: managers on ${getGridServiceManagers.getManagers.map(_.getMachine.getHostName).mkString(", ")}")
  }
}
