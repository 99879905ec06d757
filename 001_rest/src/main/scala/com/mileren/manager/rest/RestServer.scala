package com.mileren.manager.rest

import org.eclipse.jetty.server.Server
import org.eclipse.jetty.servlet.DefaultServlet
import org.eclipse.jetty.webapp.WebAppContext
import org.scalatra.servlet.ScalatraListener

/**
 * Starts the REST server: Jetty on the port the setting com.gs.manager.rest.port gives (8090
 * unless set), with ScalatraListener running ScalatraBootstrap, and the swagger pages as the
 * context's resources.
 */
object RestServer {

  def start(port: Int): Server = {
    val server = new Server(port)
    val context = new WebAppContext()
    context.setContextPath("/")
    context.setResourceBase(getClass.getResource("/webapp").toExternalForm)
    context.setInitParameter(ScalatraListener.LifeCycleKey, "ScalatraBootstrap")
    context.addEventListener(new ScalatraListener)
    context.addServlet(classOf[DefaultServlet], "/")
    server.setHandler(context)
    server.start()
    server
  }

  def main(args: Array[String]): Unit = {
    start(Integer.getInteger("com.gs.manager.rest.port", 8090)).join()
  }
}
