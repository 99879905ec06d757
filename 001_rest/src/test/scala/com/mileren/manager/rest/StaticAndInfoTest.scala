/*
 * Checks the shared unsecured server: the root redirects to index.html and the page links to the
 * API docs. It also checks the Swagger 2.0 document and that /info reports the cluster type,
 * managers and revision.
 */
package com.mileren.manager.rest

import com.mileren.manager.rest.RestTestSupport.rest
import org.json4s._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class StaticAndInfoTest {
  implicit val formats: Formats = DefaultFormats

  @Test
  def rootRedirectsAndServesPagesAndApiDocsWithoutSecurity(): Unit = {
    val root = rest.get("/")
    assertEquals(302, root.status)
    assertTrue(root.header("Location").exists(_.endsWith("/index.html")))
    val index = rest.get("/index.html")
    assertEquals(200, index.status)
    assertTrue(index.body.contains("/api-docs"))

    val docs = rest.get("/api-docs").json
    assertEquals("2.0", (docs \ "swagger").extract[String])
    assertTrue((docs \ "paths" \ "/spaces/{id}/query" \ "get") != JNothing)
    // The shared server runs without security, so the docs declare no securityDefinitions, unlike
    // the secured server.
    assertEquals(JNothing, docs \ "securityDefinitions")
    assertEquals(JNothing, docs \ "securityRequirement")
    assertEquals(404, rest.get("/no-such-page").status)
  }

  @Test
  def infoReportsTheEnvironment(): Unit = {
    val info = rest.get("/info").json
    assertEquals("SERVICE_GRID", (info \ "managerClusterType").extract[String])
    assertFalse((info \ "managers").extract[List[String]].isEmpty)
    assertFalse((info \ "revision").extract[String].isEmpty)
  }
}
