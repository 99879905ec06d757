/*
 * Maps REST routes for spaces, their instances, queries and statistics onto abstract handler
 * methods that a concrete subclass implements. Each route block sets a success status, reads path
 * and query values from params, and sends a 400 through halt when a required value is missing or
 * cannot be converted. Optional values become Option values, and the block ends by calling the
 * matching abstract method, whose result is the block's value. The get and post calls sit in the
 * class body, so they run when an instance is constructed. No state is shared between routes
 * beyond the request context exposed through params and status.
 */
package com.mileren.manager.rest.api

import com.mileren.manager.rest.model.Space
import com.mileren.manager.rest.model.SpaceInstance
import com.mileren.manager.rest.model.SpaceInstanceOperationsStatistics
import com.mileren.manager.rest.model.SpaceInstanceReplicationStatistics
import com.mileren.manager.rest.model.SpaceInstanceTypesStatistics
import com.mileren.manager.rest.model.SpaceOperationsStatistics
import com.mileren.manager.rest.model.SpaceQueryResult
import com.mileren.manager.rest.model.SpaceTypesStatistics
import javax.servlet.http.HttpServlet

/**
 * A new endpoint needs both a route block and an abstract method, and the block must pass
 * arguments in the order that method declares them.
 */
abstract class SpacesApiSupport extends HttpServlet with ServletSupport {
  
  // The list from spacesGet is the last expression of the block and therefore its result; there
  // are no parameters to check.
  get("/") {
    status = 200
    
    
    spacesGet()
  }
    
  /**
   * Takes no input, so any filtering or ordering of the listing is up to the implementation.
   */
  def spacesGet() : List[Space]
      
  get("/:id") {
    status = 200
    // When id is absent, getOrElse evaluates halt(400, ...). The whole lookup sits inside a catch
    // of Throwable, so anything thrown there, including whatever halt raises, is replaced by a
    // fresh halt. Its message depends on params.contains("id"): a present key gives the conversion
    // message and an absent key gives "parameter [id] is required".
    val id  = { try { params.get("id").map ( x => x.toString).getOrElse(halt(400, "parameter [id] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required") } } }
    
    spacesIdGet(id: String)
  }
    
  def spacesIdGet( id: String) : Space
      
  get("/:id/instances") {
    status = 200
    // Uses the same required-parameter rule as the single-space route, and hands the id unchanged
    // to spacesIdInstancesGet.
    val id  = { try { params.get("id").map ( x => x.toString).getOrElse(halt(400, "parameter [id] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required") } } }
    
    spacesIdInstancesGet(id: String)
  }
    
  def spacesIdInstancesGet( id: String) : List[SpaceInstance]
      
  post("/:id/instances/:instanceId/demote") {
    // Demotion answers 202 with a plain text body, matching the String returned by
    // spacesIdInstancesInstanceIdDemotePost.
    status = 202
    contentType = "text/plain"
    val id  = { try { params.get("id").map ( x => x.toString).getOrElse(halt(400, "parameter [id] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required") } } }
    // instanceId is read only after id, and every halt path ends in a throw, so a request missing
    // both reports id first.
    val instanceId  = { try { params.get("instanceId").map ( x => x.toString).getOrElse(halt(400, "parameter [instanceId] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("instanceId")) "could not convert parameter [instanceId] to type [String]" else "parameter [instanceId] is required") } } }
    // Absence gives None rather than a 400, and the value is forwarded as text with no numeric
    // check, so the implementation decides its format.
    val maxSuspendTime  = { try { params.get("maxSuspendTime").map ( x => x.toString) } catch { case _ : Throwable => throw halt(400, "could not convert value of parameter [maxSuspendTime] to type [String]") } }
    
    spacesIdInstancesInstanceIdDemotePost(id: String,instanceId: String,maxSuspendTime: Option[String])
  }
    
  def spacesIdInstancesInstanceIdDemotePost( id: String, instanceId: String, maxSuspendTime: Option[String]) : String
      
  get("/:id/instances/:instanceId") {
    status = 200
    val id  = { try { params.get("id").map ( x => x.toString).getOrElse(halt(400, "parameter [id] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required") } } }
    val instanceId  = { try { params.get("instanceId").map ( x => x.toString).getOrElse(halt(400, "parameter [instanceId] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("instanceId")) "could not convert parameter [instanceId] to type [String]" else "parameter [instanceId] is required") } } }
    
    spacesIdInstancesInstanceIdGet(id: String,instanceId: String)
  }
    
  def spacesIdInstancesInstanceIdGet( id: String, instanceId: String) : SpaceInstance
      
  // id, instanceId and typeName are required and checked in that order, stopping at the first one
  // missing; filter, columns and maxResults are optional.
  get("/:id/instances/:instanceId/query") {
    status = 200
    val id  = { try { params.get("id").map ( x => x.toString).getOrElse(halt(400, "parameter [id] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required") } } }
    val instanceId  = { try { params.get("instanceId").map ( x => x.toString).getOrElse(halt(400, "parameter [instanceId] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("instanceId")) "could not convert parameter [instanceId] to type [String]" else "parameter [instanceId] is required") } } }
    val typeName  = { try { params.get("typeName").map ( x => x.toString).getOrElse(halt(400, "parameter [typeName] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("typeName")) "could not convert parameter [typeName] to type [String]" else "parameter [typeName] is required") } } }
    // filter is forwarded unparsed, so its syntax is interpreted only by the implementation.
    val filter  = { try { params.get("filter").map ( x => x.toString) } catch { case _ : Throwable => throw halt(400, "could not convert value of parameter [filter] to type [String]") } }
    // comma-separated list of column names
    val columns  = { 
      // Unlike the other values, columns is read through toTypedParams with no try around it; an
      // absent value simply yields None.
      val columnsExtracted = toTypedParams(params) getAs [String] ("columns")
		  columnsExtracted match {
			// Java split semantics apply: "name,age" becomes List("name", "age"), "a,,b" keeps an
			// empty middle element, a trailing comma is dropped so "a,b," becomes List("a", "b"),
			// and spaces around names are kept.
			case Some(str) => Some(str.split(",") toList)
			case None => None
		}
    }
    // "25" gives Some(25) and absence gives None. "abc" or " 25" throw NumberFormatException,
    // which turns into a 400, while values such as "0" or "-1" pass through with no range check.
    val maxResults  = { try { params.get("maxResults").map ( x => x.toInt) } catch { case _ : Throwable => throw halt(400, "could not convert value of parameter [maxResults] to type [Int]") } }
    
    spacesIdInstancesInstanceIdQueryGet(id: String,instanceId: String,typeName: String,filter: Option[String],columns: Option[List[ String ]],maxResults: Option[Int])
  }
    
  /**
   * columns arrives already split, so an implementation sees a list of names rather than the raw
   * comma-separated text.
   */
  def spacesIdInstancesInstanceIdQueryGet( id: String, instanceId: String, typeName: String, filter: Option[String], columns: Option[List[String]], maxResults: Option[Int]) : SpaceQueryResult
      
  get("/:id/instances/:instanceId/statistics/operations") {
    status = 200
    val id  = { try { params.get("id").map ( x => x.toString).getOrElse(halt(400, "parameter [id] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required") } } }
    val instanceId  = { try { params.get("instanceId").map ( x => x.toString).getOrElse(halt(400, "parameter [instanceId] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("instanceId")) "could not convert parameter [instanceId] to type [String]" else "parameter [instanceId] is required") } } }
    
    spacesIdInstancesInstanceIdStatisticsOperationsGet(id: String,instanceId: String)
  }
    
  /**
   * Both ids have passed the required check by the time this is called.
   */
  def spacesIdInstancesInstanceIdStatisticsOperationsGet( id: String, instanceId: String) : SpaceInstanceOperationsStatistics
      
  get("/:id/instances/:instanceId/statistics/replication") {
    status = 200
    val id  = { try { params.get("id").map ( x => x.toString).getOrElse(halt(400, "parameter [id] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required") } } }
    val instanceId  = { try { params.get("instanceId").map ( x => x.toString).getOrElse(halt(400, "parameter [instanceId] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("instanceId")) "could not convert parameter [instanceId] to type [String]" else "parameter [instanceId] is required") } } }
    
    spacesIdInstancesInstanceIdStatisticsReplicationGet(id: String,instanceId: String)
  }
    
  /**
   * Takes the same two validated ids as the other per-instance statistics handlers.
   */
  def spacesIdInstancesInstanceIdStatisticsReplicationGet( id: String, instanceId: String) : SpaceInstanceReplicationStatistics
      
  get("/:id/instances/:instanceId/statistics/types") {
    status = 200
    val id  = { try { params.get("id").map ( x => x.toString).getOrElse(halt(400, "parameter [id] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required") } } }
    val instanceId  = { try { params.get("instanceId").map ( x => x.toString).getOrElse(halt(400, "parameter [instanceId] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("instanceId")) "could not convert parameter [instanceId] to type [String]" else "parameter [instanceId] is required") } } }
    
    spacesIdInstancesInstanceIdStatisticsTypesGet(id: String,instanceId: String)
  }
    
  /**
   * Takes the same two validated ids as the other per-instance statistics handlers.
   */
  def spacesIdInstancesInstanceIdStatisticsTypesGet( id: String, instanceId: String) : SpaceInstanceTypesStatistics
      
  // Mirrors the per-instance query route without instanceId, so the same parameter rules and
  // column splitting apply.
  get("/:id/query") {
    status = 200
    val id  = { try { params.get("id").map ( x => x.toString).getOrElse(halt(400, "parameter [id] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required") } } }
    val typeName  = { try { params.get("typeName").map ( x => x.toString).getOrElse(halt(400, "parameter [typeName] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("typeName")) "could not convert parameter [typeName] to type [String]" else "parameter [typeName] is required") } } }
    val filter  = { try { params.get("filter").map ( x => x.toString) } catch { case _ : Throwable => throw halt(400, "could not convert value of parameter [filter] to type [String]") } }
    // comma-separated list of column names
    val columns  = { 
      val columnsExtracted = toTypedParams(params) getAs [String] ("columns")
		  columnsExtracted match {
			case Some(str) => Some(str.split(",") toList)
			case None => None
		}
    }
    // The same Int conversion as the per-instance query: bad text gives a 400, and absence gives
    // None.
    val maxResults  = { try { params.get("maxResults").map ( x => x.toInt) } catch { case _ : Throwable => throw halt(400, "could not convert value of parameter [maxResults] to type [Int]") } }
    
    spacesIdQueryGet(id: String,typeName: String,filter: Option[String],columns: Option[List[ String ]],maxResults: Option[Int])
  }
    
  /**
   * No instance id is passed, so whether the query spans every instance of the space is up to the
   * implementation.
   */
  def spacesIdQueryGet( id: String, typeName: String, filter: Option[String], columns: Option[List[String]], maxResults: Option[Int]) : SpaceQueryResult
      
  get("/:id/statistics/operations") {
    status = 200
    val id  = { try { params.get("id").map ( x => x.toString).getOrElse(halt(400, "parameter [id] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required") } } }
    
    spacesIdStatisticsOperationsGet(id: String)
  }
    
  /**
   * Receives only the space id, already checked as required.
   */
  def spacesIdStatisticsOperationsGet( id: String) : SpaceOperationsStatistics
      
  get("/:id/statistics/types") {
    status = 200
    val id  = { try { params.get("id").map ( x => x.toString).getOrElse(halt(400, "parameter [id] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("id")) "could not convert parameter [id] to type [String]" else "parameter [id] is required") } } }
    
    spacesIdStatisticsTypesGet(id: String)
  }
    
  /**
   * Receives only the space id, already checked as required.
   */
  def spacesIdStatisticsTypesGet( id: String) : SpaceTypesStatistics
      
  // Creating a space answers 202 with a plain text body. Only name is required; the other three
  // values are optional and converted to typed Options before spacesPost runs.
  post("/") {
    status = 202
    contentType = "text/plain"
    val name  = { try { params.get("name").map ( x => x.toString).getOrElse(halt(400, "parameter [name] is required")) } catch { case _ : Throwable => { throw halt(400, if (params.contains("name")) "could not convert parameter [name] to type [String]" else "parameter [name] is required") } } }
    // "4" gives Some(4) and non-numeric text gives a 400; there is no range check, so "0" or "-3"
    // reach spacesPost.
    val partitions  = { try { params.get("partitions").map ( x => x.toInt) } catch { case _ : Throwable => throw halt(400, "could not convert value of parameter [partitions] to type [Int]") } }
    // toBoolean accepts only "true" or "false" in any letter case; "yes" or "1" throw
    // IllegalArgumentException and so produce a 400.
    val backups  = { try { params.get("backups").map ( x => x.toBoolean) } catch { case _ : Throwable => throw halt(400, "could not convert value of parameter [backups] to type [Boolean]") } }
    val requiresIsolation  = { try { params.get("requiresIsolation").map ( x => x.toBoolean) } catch { case _ : Throwable => throw halt(400, "could not convert value of parameter [requiresIsolation] to type [Boolean]") } }
    
    spacesPost(name: String,partitions: Option[Int],backups: Option[Boolean],requiresIsolation: Option[Boolean])
  }
    
  /**
   * Omitted options arrive as None, so defaults for partitions, backups and isolation are chosen
   * by the implementation.
   */
  def spacesPost( name: String, partitions: Option[Int], backups: Option[Boolean], requiresIsolation: Option[Boolean]) : String
      
}
