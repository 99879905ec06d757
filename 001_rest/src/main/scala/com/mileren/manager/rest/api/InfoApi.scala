/*
 * Serves the environment info endpoint by returning InfoService's result directly, with no
 * privilege check.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest._
import com.mileren.manager.rest.model._
import com.mileren.manager.rest.service._

class InfoApi(implicit infoService: InfoService) extends InfoApiSupport {

  def infoGet(): EnvironmentInfo = {
    infoService.infoGet()
  }
}
