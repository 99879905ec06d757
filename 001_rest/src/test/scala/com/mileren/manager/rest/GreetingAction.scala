/*
 * A custom resource for the tests: greet repeats a greeting and counts machines through the admin,
 * and echo answers 201 with the body reversed and an X-Echo header.
 */
package com.mileren.manager.rest

import javax.annotation.security.RolesAllowed
import javax.ws.rs.{DefaultValue, GET, POST, Path, QueryParam}

import org.openspaces.admin.internal.admin.DefaultAdmin
import org.openspaces.admin.rest.{CustomManagerResource, Response}

/** A custom action class, found on the classpath when the server starts. */
@CustomManagerResource
@Path("/custom")
class GreetingAction(admin: DefaultAdmin) {

  @GET
  @Path("greet")
  def greet(@QueryParam("name") name: String, @QueryParam("times") @DefaultValue("2") times: Int): String =
    // A times of zero or less yields no greetings, leaving only the host count text.
    Seq.fill(times)(s"hello $name").mkString(" ") + s" from ${admin.getMachines.getMachines.length} host"

  @POST
  @Path("echo")
  @RolesAllowed(Array("MANAGE_GRID"))
  def echo(@QueryParam("body") body: String): Response = new Response(201, body.reverse).header("X-Echo", "done")
}
