/*
 * Runs a StatefulSet patch on its own single background thread and reports the outcome through the
 * wrapper's completion calls. start submits the patch, tryComplete polls the future without
 * blocking, and close stops the executor. start must run before tryComplete, which reads
 * patchFuture.
 */
package com.mileren.manager.rest.service.requests

import java.util.concurrent.{ExecutionException, Executors, Future}

import com.mileren.manager.rest.PatchStatefulSet
import com.mileren.manager.rest.model.PatchJsonRequest
import com.mileren.manager.rest.requests.{RequestInfo, RequestWrapper}

import scala.collection.JavaConverters._

class PatchRequest(info: RequestInfo, statefulSetName: String, patchJsonRequests: List[PatchJsonRequest])
  extends RequestWrapper(info) {

  /**
   * Volatile so a future written by start is visible to whichever thread later polls it.
   */
  @volatile var patchFuture: Future[String] = _
  val executorService = Executors.newSingleThreadExecutor()

  override def start(): Unit = {
    description = s"Patch request for StatefulSet: [${statefulSetName}]"

    try {
      patchFuture = executorService.submit(new PatchStatefulSet(statefulSetName, patchJsonRequests.asJava))
    } catch {
      case e: Exception => setCompleted(new Throwable(s"Failed to submit patch request for statefulSet [${statefulSetName}] with error ${e.getMessage}"))
    }
  }

  override def tryComplete(): Unit = {
    // Returns without effect until the patch finishes, so callers must poll repeatedly.
    if (patchFuture.isDone) {
      try {
        patchFuture.get
        setCompleted()
      }
      catch {
        // Unwraps the executor's wrapper so the patch's own error is reported.
        case e: ExecutionException => setCompleted(e.getCause)
        case e: Exception => setCompleted(new Throwable(e.getMessage))
      }
    }
  }

  override def close(): Unit = {
    executorService.shutdown
  }

}
