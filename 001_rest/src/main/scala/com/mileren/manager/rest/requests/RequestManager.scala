package com.mileren.manager.rest.requests

import scala.util.Try

trait RequestManager {

  /** Starts the request and answers its id, or fails when no more requests may run. */
  def submit(request: RequestWrapper): Try[String]

  def getAll: List[RequestWrapper]

  def get(id: String): Option[RequestWrapper]

  def delete(id: String): Boolean
}
