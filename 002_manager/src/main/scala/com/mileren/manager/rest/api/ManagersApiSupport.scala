/*
 * Two GET routes take hostid and pid from the request path, turn pid into an Int, and pass both to
 * abstract handlers that subclasses implement to return a log or a services dump. Status 200 is
 * set first and is replaced by a 400 when either parameter is absent or cannot be converted.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet
import com.mileren.manager.rest.model._

/**
 * Route registration runs in the constructor body, so each subclass instance registers both
 * routes.
 */
abstract class ManagersApiSupport extends HttpServlet with ServletSupport {

  get("/:hostid/:pid/log") {
    status = 200
    val hostid = try {
      params(request).get("hostid").map(x => x.toString).getOrElse(halt(400, "parameter [hostid] is required"))
    } catch {
      case e: Throwable => halt(400, if(params(request).contains("hostid")) "could not convert parameter [hostid] to type [String]" else "parameter [hostid] is required")
    }
    val pid = try {
      // For a pid of "abc", toInt throws and the catch answers 400 "could not convert parameter
      // [pid] to type [Int]" because the key is present.
      params(request).get("pid").map(x => x.toInt).getOrElse(halt(400, "parameter [pid] is required"))
    } catch {
      case e: Throwable => halt(400, if(params(request).contains("pid")) "could not convert parameter [pid] to type [Int]" else "parameter [pid] is required")
    }
    managersHostidPidLogGet(hostid, pid)
  }

  /**
   * Implementations always receive a pid that has already been converted to an Int.
   */
  def managersHostidPidLogGet(hostid: String, pid: Int): GridServiceLog

  get("/:hostid/:pid/servicesdump") {
    status = 200
    val hostid = try {
      params(request).get("hostid").map(x => x.toString).getOrElse(halt(400, "parameter [hostid] is required"))
    } catch {
      case e: Throwable => halt(400, if(params(request).contains("hostid")) "could not convert parameter [hostid] to type [String]" else "parameter [hostid] is required")
    }
    val pid = try {
      // This uses the same Int conversion as the log route, so a pid of "7x" fails here the same
      // way.
      params(request).get("pid").map(x => x.toInt).getOrElse(halt(400, "parameter [pid] is required"))
    } catch {
      case e: Throwable => halt(400, if(params(request).contains("pid")) "could not convert parameter [pid] to type [Int]" else "parameter [pid] is required")
    }
    managersHostidPidServicesdumpGet(hostid, pid)
  }

  def managersHostidPidServicesdumpGet(hostid: String, pid: Int): ServicesDumpResultContainer

}
