/*
 * Checks that the GreetingAction resource is served under /custom with its query parameters bound,
 * its default applied, and its Response status, body and header passed through.
 */
package com.mileren.manager.rest

import com.mileren.manager.rest.RestTestSupport.rest
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class CustomActionsTest {

  @Test
  def customActionAnswersOnItsPathWithBoundParameters(): Unit = {
    // times defaults to 2, and the test grid has one machine.
    assertEquals("hello ann hello ann from 1 host", rest.get("/custom/greet?name=ann").body)
    assertEquals("hello bob from 1 host", rest.get("/custom/greet?name=bob&times=1").body)
    assertEquals(400, rest.get("/custom/greet?name=bob&times=many").status)

    val echo = rest.post("/custom/echo", "abc")
    assertEquals(201, echo.status)
    assertEquals("cba", echo.body)
    assertEquals(Some("done"), echo.header("X-Echo"))
  }
}
