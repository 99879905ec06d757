/*
 * Holds one concurrent map per HTTP method, from path to CustomAction; the getters hand out the
 * live maps, so entries the scanner puts are seen by every reader.
 */
package com.mileren.manager.rest

import java.util.concurrent.ConcurrentHashMap

/** The custom actions by HTTP method, each keyed by its path. */
class CustomActionsManager {
  private val getActions = new ConcurrentHashMap[String, CustomAction]()
  private val postActions = new ConcurrentHashMap[String, CustomAction]()
  private val putActions = new ConcurrentHashMap[String, CustomAction]()
  private val deleteActions = new ConcurrentHashMap[String, CustomAction]()

  def getGetActions: java.util.Map[String, CustomAction] = getActions

  def getPostActions: java.util.Map[String, CustomAction] = postActions

  def getPutActions: java.util.Map[String, CustomAction] = putActions

  def getDeleteActions: java.util.Map[String, CustomAction] = deleteActions
}
