/*
 * Declares an abstract servlet whose routes map HTTP requests on containers to abstract handler
 * methods that a subclass implements. Each route first sets its success status, then reads the
 * path parameter id or the JSON body, answering 400 if that fails. It finally returns the
 * handler's result as the response. Read routes answer 200, while delete, restart and create
 * answer 202 with a plain-text body holding the handler's String.
 */
package com.mileren.manager.rest.api

import javax.servlet.http.HttpServlet

import com.mileren.manager.rest.model._
import org.json4s._

/**
 * Subclasses supply the nine abstract handlers; the route blocks below are registered when an
 * instance is constructed, since they are statements in the class body.
 */
abstract class ContainersApiSupport extends HttpServlet
        with ServletSupport {
  
  // get /
  def containersGet(): List[ProcessingUnitInstanceContainer]

  // delete /:id
  def containersIdDelete(id: String): String

  // get /:id/details/jvm
  def containersIdDetailsJvmGet(id: String): JvmDetails

  // get /:id/details/transport
  def containersIdDetailsTransportGet(id: String): TransportDetails

  // get /:id
  def containersIdGet(id: String): ProcessingUnitInstanceContainer

  // post /:id/restart
  def containersIdRestartPost(id: String): String

  // get /:id/statistics/jvm
  def containersIdStatisticsJvmGet(id: String): JvmStatistics

  // get /:id/statistics/transport
  def containersIdStatisticsTransportGet(id: String): TransportStatistics

  // post /
  def containersPost(details: CreateContainerRequest): String

  // Status is set to 200 before the handler runs, and the handler's list is returned as the body.
  get("/") {
    status = 200
    containersGet
  }

  // The 202 status and text/plain content type go with the String that containersIdDelete returns.
  delete("/:id") {
    status = 202
    contentType = "text/plain"
    val id = try {
      // A missing id halts with 400; because halt is called inside the try, whatever it raises is
      // also handled by the catch below.
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch {
      // Any Throwable becomes a 400. The message says conversion failed when params holds id and
      // says it is required otherwise, so a missing id gets the same text on either path.
      case e: Throwable => halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
    }

    containersIdDelete(id)
  }

  get("/:id/details/jvm") {
    status = 200
    val id = try {
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch {
      case e: Throwable => halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
    }

    containersIdDetailsJvmGet(id)
  }

  get("/:id/details/transport") {
    status = 200
    val id = try {
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch {
      case e: Throwable => halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
    }

    containersIdDetailsTransportGet(id)
  }

  // Every /:id route in this class reads id with the same try and catch as the delete route.
  get("/:id") {
    status = 200
    val id = try {
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch {
      case e: Throwable => halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
    }

    containersIdGet(id)
  }

  // Restart answers 202 with plain text, like delete.
  post("/:id/restart") {
    status = 202
    contentType = "text/plain"
    val id = try {
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch {
      case e: Throwable => halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
    }

    containersIdRestartPost(id)
  }

  get("/:id/statistics/jvm") {
    status = 200
    val id = try {
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch {
      case e: Throwable => halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
    }

    containersIdStatisticsJvmGet(id)
  }

  get("/:id/statistics/transport") {
    status = 200
    val id = try {
      params.get("id").map(_.toString).getOrElse(halt(400, "parameter [id] is required"))
    } catch {
      case e: Throwable => halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required")
    }

    containersIdStatisticsTransportGet(id)
  }

  // Creation reads the JSON request body instead of a path parameter.
  post("/") {
    status = 202
    contentType = "text/plain"
    val details = try {
      // json4s extraction throws when the body cannot be mapped to CreateContainerRequest, and the
      // exception's message is sent back with status 400.
      parsedBody.extract[CreateContainerRequest]
    } catch {
      case e: Throwable => halt(400, e.getMessage)
    }

    // Only a successfully extracted request reaches containersPost.
    containersPost(details)
  }

}
