/*
 * Checks access control on a second, secured server that is built from a temporary users file:
 * calls with no credentials or a wrong password get 401, a user with no privileges can read but
 * gets 403 on every changing call, and a privileged user succeeds. The API docs of that server are
 * checked to declare basic authentication. Because the lifecycle is per class, the URL set once in
 * the BeforeAll method is shared by every test here.
 */
package com.mileren.manager.rest

import java.nio.file.Files

import org.json4s._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SecurityTest {
  implicit val formats: Formats = DefaultFormats
  private var url: String = _

  @BeforeAll
  def startSecuredServer(): Unit = {
    RestTestSupport.server // the shared server must start first: each start sets the security manager
    val users = Files.createTempFile("users", ".properties")
    Files.write(users, ("users.admin.password=secret\nusers.admin.privileges=MANAGE_GRID,MONITOR_JVM\n" +
      "users.viewer.password=look\n").getBytes)
    System.setProperty("com.gs.security.properties-file", users.toString)
    System.setProperty("com.gs.security.enabled", "true")
    // Clearing the enabled flag in finally means servers started later, the shared one included,
    // come up unsecured even when this start fails.
    try url = RestTestSupport.url(RestTestSupport.start()) finally System.clearProperty("com.gs.security.enabled")
  }

  @Test
  def callsNeedAUserWithThePrivilege(): Unit = {
    assertEquals(401, new Rest(url).get("/info").status)
    assertEquals(401, new Rest(url, Some("admin" -> "wrong")).get("/info").status)
    val viewer = new Rest(url, Some("viewer" -> "look"))
    assertEquals(200, viewer.get("/info").status)
    // The viewer entry has a password but no privileges line, so it may read but not change
    // anything.
    assertEquals(403, viewer.post("/containers", s"""{"host":"${viewer.host}"}""").status)
    assertEquals(403, viewer.post("/custom/echo", "x").status)
    assertEquals(403, viewer.upload("/pus/resources", "app.jar", Array[Byte](1)).status)
    assertEquals(403, viewer.delete("/pus/resources/app.jar").status)

    val admin = new Rest(url, Some("admin" -> "secret"))
    // admin holds MANAGE_GRID, so starting a container succeeds, where the same call by viewer got
    // 403.
    admin.startContainer()
    assertEquals(201, admin.post("/custom/echo", "x").status)
    val docs = admin.get("/api-docs").json
    assertEquals(JString("basic"), docs \ "securityDefinitions" \ "basicAuth" \ "type")
    assertTrue((docs \ "security") != JNothing)
    assertEquals(JNothing, docs \ "securityRequirement")
  }
}
