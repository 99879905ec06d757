/*
 * Maps GET requests under the hosts path to five abstract handlers, one per route, that a concrete
 * subclass implements. Each route with an id sets status 200, reads the id path parameter, and
 * passes it on as a String; a missing or unreadable id halts with 400 instead. The handler's
 * return value is the block's result.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.model.Host
import com.mileren.manager.rest.model.OperatingSystemDetails
import com.mileren.manager.rest.model.OperatingSystemStatistics
import com.mileren.manager.rest.model.ProcessingUnitInstanceContainer
abstract class HostsApiSupport extends HttpServlet with ServletSupport {



  get("""/""") {
    // Status is set to 200 before any handler runs, so a handler that needs a different code must
    // overwrite it.
    status = 200
    hostsGet
  }

  get("""/:id/containers""") {
    status = 200
    val id = try {
      // The catch covers any Throwable, including one raised by the inner halt, so either failure
      // ends in a 400 whose message depends only on whether params contains id.
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch { case e: Throwable => halt(400, if(params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")}
    hostsIdContainersGet(id)
  }

  get("""/:id/details/os""") {
    status = 200
    val id = try {
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch { case e: Throwable => halt(400, if(params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")}
    hostsIdDetailsOsGet(id)
  }

  get("""/:id""") {
    status = 200
    val id = try {
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch { case e: Throwable => halt(400, if(params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")}
    hostsIdGet(id)
  }

  get("""/:id/statistics/os""") {
    status = 200
    val id = try {
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch { case e: Throwable => halt(400, if(params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")}
    hostsIdStatisticsOsGet(id)
  }

  /**
   * Handlers get the id exactly as received; only its presence has been checked.
   */
  def hostsGet(): List[Host]
  def hostsIdContainersGet(id: String): List[ProcessingUnitInstanceContainer]
  def hostsIdDetailsOsGet(id: String): OperatingSystemDetails
  def hostsIdGet(id: String): Host
  def hostsIdStatisticsOsGet(id: String): OperatingSystemStatistics
}
