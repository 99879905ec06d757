package com.mileren.manager.rest.requests

/**
 * A long-running operation: the manager starts it, then calls tryComplete until it completes
 * with or without an error, and closes it.
 */
abstract class RequestWrapper(val info: RequestInfo) {

  @volatile var id: String = _
  @volatile var description: String = ""
  @volatile var statusUrl: Option[String] = None
  @volatile var status: String = RequestStatus.Running
  @volatile var error: Option[String] = None
  val submitted: Long = System.currentTimeMillis()
  @volatile var completed: Option[Long] = None

  def start(): Unit

  def tryComplete(): Unit

  /** Releases what the request holds; most hold nothing. */
  def close(): Unit = ()

  def isRunning: Boolean = status == RequestStatus.Running

  def setCompleted(): Unit = {
    completed = Some(System.currentTimeMillis())
    status = RequestStatus.Completed
  }

  def setCompleted(t: Throwable): Unit = {
    error = Some(String.valueOf(t.getMessage))
    completed = Some(System.currentTimeMillis())
    status = RequestStatus.Failed
  }
}
