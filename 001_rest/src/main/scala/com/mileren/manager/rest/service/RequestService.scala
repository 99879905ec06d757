/*
 * Exposes the request manager's tracked requests as REST model objects, and turns each wrapper's
 * relative status path into an absolute URL.
 */
package com.mileren.manager.rest.service

import com.mileren.manager.rest.model.Request
import com.mileren.manager.rest.requests.{RequestManager, RequestWrapper}

class RequestService(requestManager: RequestManager) {

  private def toRequest(r: RequestWrapper): Request =
    // statusUrl is relative, so the request's own base URL is put in front of it; a wrapper
    // without one keeps None.
    Request(r.id, r.description, r.status, r.submitted, r.completed, r.statusUrl.map(r.info.baseUrl + _), r.error)

  def getAllRequests: List[Request] = requestManager.getAll.map(toRequest)

  def getRequestById(id: String): Option[Request] = requestManager.get(id).map(toRequest)

  def delete(id: String): Boolean = requestManager.delete(id)
}
