/*
 * The status strings a request takes; isRunning matches only Running.
 */
package com.mileren.manager.rest.requests

object RequestStatus {
  val Running = "running"
  val Completed = "completed"
  val Failed = "failed"
}
