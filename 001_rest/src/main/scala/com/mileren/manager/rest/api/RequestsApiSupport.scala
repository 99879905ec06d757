/*
 * Maps three routes onto abstract handlers that a subclass supplies: listing requests with an
 * optional status filter, and reading or deleting one request by its id path parameter. The route
 * calls sit in the class body, so they run when the servlet is built. Each route sets the response
 * status before handing off to its handler.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest.model._
import javax.servlet.http.HttpServlet

abstract class RequestsApiSupport extends HttpServlet with ServletSupport {

  get("/") {
    status = 200
    val params = toTypedParams(this.params)
    
    requestsGet(
      status = (params.getAs[String]("status") match {
        case Some(str) =>
          // A comma list such as "open,done" becomes List("open", "done"). Java split drops
          // trailing empty pieces, so "open," gives List("open"), but "a,,b" keeps an empty middle
          // entry.
          Some(str.split(",").toList)
        case _ => None
      }))
  }

  /**
   * None means no status parameter was sent; Some holds the pieces split from the comma list.
   */
  def requestsGet(status: Option[List[String]]): List[Request]

  delete("/:id") {
    // Set before the handler runs, so a delete that returns normally answers 204 unless the
    // handler changes the status.
    status = 204
    
    // An absent id halts with 400 before the handler is called; the catch picks its message by
    // whether id is present at all.
    requestsIdDelete(id = {
      try {
        params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
      } catch {
        case _: Throwable =>
          halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
      }
    })
  }

  def requestsIdDelete(id: String): Any

  get("/:id") {
    status = 200
    
    requestsIdGet(id = {
      try {
        params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
      } catch {
        case _: Throwable =>
          halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
      }
    })
  }

  def requestsIdGet(id: String): Request

}
