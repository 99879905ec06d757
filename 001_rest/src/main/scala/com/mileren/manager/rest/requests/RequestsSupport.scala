package com.mileren.manager.rest.requests

import org.scalatra.ScalatraBase

/**
 * Gives the routes the implicit RequestInfo that mutating service calls take.
 */
trait RequestsSupport {
  self: ScalatraBase =>

  implicit def requestInfo: RequestInfo =
    RequestInfo(s"${request.getScheme}://${request.getServerName}:${request.getServerPort}${request.getContextPath}")
}
