/*
 * Keeps requests in two maps guarded by the instance monitor, which every public method and the
 * poller take. A single daemon thread runs poll every 100 ms after a 100 ms start, moving finished
 * requests from running to completed and trimming the completed map.
 */
package com.mileren.manager.rest.requests.simple

import java.util.UUID
import java.util.concurrent.{Executors, TimeUnit}

import com.mileren.manager.rest.requests.{RequestManager, RequestWrapper}
import com.mileren.manager.rest.service.UnableToSubmitRequestException
import grizzled.slf4j.Logger

import scala.collection.mutable
import scala.util.{Failure, Success, Try}

/**
 * Keeps requests in memory. At most maxRunningRequests run at once; a poller checks the running
 * ones, and of the completed ones only the newest maxCompletedRequests are kept.
 */
case class SimpleRequestManager(maxRunningRequests: Int, maxCompletedRequests: Int) extends RequestManager {

  private val logger = Logger(getClass)
  /**
   * Insertion order is submit order here; in completed it is completion order, so its head is the
   * oldest finished request.
   */
  private val running = mutable.LinkedHashMap[String, RequestWrapper]()
  private val completed = mutable.LinkedHashMap[String, RequestWrapper]()
  private val poller = Executors.newSingleThreadScheduledExecutor((r: Runnable) => {
    val thread = new Thread(r, "rest-requests")
    thread.setDaemon(true)
    thread
  })
  poller.scheduleWithFixedDelay(() => poll(), 100, 100, TimeUnit.MILLISECONDS)

  override def submit(request: RequestWrapper): Try[String] = synchronized {
    // The limit counts every request not yet moved by poll, including ones that already failed in
    // start.
    if (running.size >= maxRunningRequests) {
      Failure(new UnableToSubmitRequestException(s"Cannot submit request: $maxRunningRequests requests are already running"))
    } else {
      request.id = UUID.randomUUID().toString
      running.put(request.id, request)
      // A failing start is recorded on the request, but submit still succeeds with its id.
      try request.start() catch {
        case e: Exception => request.setCompleted(e)
      }
      Success(request.id)
    }
  }

  private def poll(): Unit = synchronized {
    // Iterates a copy because finished requests are removed from running inside the loop.
    for (request <- running.values.toList) {
      try if (request.isRunning) request.tryComplete() catch {
        case e: Exception => request.setCompleted(e)
      }
      if (!request.isRunning) {
        running.remove(request.id)
        Try(request.close()).failed.foreach(e => logger.warn(s"Failed to close request ${request.id}", e))
        completed.put(request.id, request)
        // With a limit of 2 and a third completion, the oldest completed entry is dropped; a limit
        // of 0 keeps none.
        while (completed.size > maxCompletedRequests) completed.remove(completed.head._1)
      }
    }
  }

  override def getAll: List[RequestWrapper] = synchronized {
    (running.values ++ completed.values).toList.sortBy(_.submitted)
  }

  override def get(id: String): Option[RequestWrapper] = synchronized {
    running.get(id).orElse(completed.get(id))
  }

  override def delete(id: String): Boolean = synchronized {
    // Only a running request is closed here, since poll has already closed completed ones.
    running.remove(id).map(_.close()).orElse(completed.remove(id)).isDefined
  }
}
