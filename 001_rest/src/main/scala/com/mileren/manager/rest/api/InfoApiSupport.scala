/*
 * Answers GET at the root path with status 200 and the EnvironmentInfo that a subclass's infoGet
 * returns.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.model.EnvironmentInfo

abstract class InfoApiSupport extends HttpServlet with ServletSupport {
  def infoGet(): EnvironmentInfo

  get("/") {
    status = 200
    infoGet()
  }
}
