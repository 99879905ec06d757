/*
 * A Scalatra servlet that serves the Swagger UI files, Spark application and deployment resources,
 * the API docs JSON, and custom actions registered when the servlet is built. Every route first
 * passes the before filter, which checks authentication and adds a CORS header. Custom action
 * routes come from the CustomActionsManager maps. For each call, execute turns request parameters
 * into the Java method's parameter types through toArgument, checks any privilege, runs the
 * action, and turns a Response into status, headers and body.
 */
package com.mileren.manager.rest.api

import java.io.File
import java.net.MalformedURLException
import javax.servlet.http.HttpServlet

import com.mileren.manager.rest._
import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.manager.rest.security.XAPBasicAuthenticationSupport
import org.apache.commons.io.FilenameUtils
import org.json4s._
import org.openspaces.admin.rest.Response
import org.scalatra._
import org.scalatra.json.JacksonJsonSupport

import scala.collection.JavaConverters._
import scala.util.Success

class StaticServlet(customActions: CustomActionsManager, resourceManager: ResourceManager) extends HttpServlet with ScalatraServlet with JacksonJsonSupport with XAPBasicAuthenticationSupport {

  override protected implicit val jsonFormats: Formats = DefaultFormats

  // Runs ahead of every route, including the custom action routes added at construction.
  before() {
    assertAuthenticated()(request, response)
    response.headers += "Access-Control-Allow-Origin" -> "*"
  }

  // Serves the path under the context's /swagger folder. A malformed URL is logged and handled
  // like a missing file. Scalatra tries later-defined routes first, so the more specific routes
  // below win over this wildcard.
  get("/*") {
    Option(request.getPathInfo) flatMap { path =>
      try {
        servletContext.resource("/swagger" + path);
      } catch {
        case e: MalformedURLException =>
          e.printStackTrace
          None
      }
    } map { swaggerResource =>
      // set content type
      val extension: String = FilenameUtils.getExtension(swaggerResource.getFile)
      if (extension.equals("yaml"))
        contentType = "text/yaml"
      // The filter below answers not-found for directories, so only regular files are returned.
      new File(swaggerResource.toURI)
    } filter(_.isFile) getOrElse resourceNotFound()
  }

  get("/") {
    redirect("/index.html")
  }

  get("/spark-applications/*") {
    Option(request.getPathInfo) match {
      case Some(path) => {
        resourceIndexInString(path, "/spark-applications/") match {
          case Some(resourceIndex) =>
            // Keeps only the final path segment, e.g. "/spark-applications/app.jar": the last
            // slash is at 19, so substring(20) gives "app.jar".
            val resourceStr: String = path.substring(resourceIndex)
            resourceManager.getSparkApplicationResource(resourceStr).getOrElse(resourceNotFound())
          case _ => resourceNotFound()
        }
      }
      case _ => resourceNotFound()
    }
  }

  get("/resources/*") {
    Option(request.getPathInfo) match {
      case Some(path) => {
        resourceIndexInString(path, "/resources/") match {
          case Some(resourceIndex) => {
            val resourceStr: String = path.substring(resourceIndex)
            // Only Success(Some(file)) is served; a Failure or an empty result both answer
            // not-found.
            resourceManager.getDeploymentResource(resourceStr) match {
              case Success(Some(f)) => f
              case _ => resourceNotFound()
            }
          }
          case _ => resourceNotFound()
        }
      }
      case _ => resourceNotFound()
    }
  }

  get("/index.html") {
    contentType = formats("html")
    servletContext.getResourceAsStream("/swagger/index.html")
  }

  get("/api-docs") {
    contentType = formats("json")
    // The secured branch renames every securityRequirement field in the tree to security. The
    // unsecured branch strips all security-related fields, so clients see no auth scheme.
    var json = parse(getClass.getResourceAsStream("/swagger.json"))
    if (isSecured) {
      json = json.transformField {case ("securityRequirement", a) => ("security", a) }
    } else {
      json = json.removeField{field => {
        field._1.equals("securityDefinitions") || field._1.equals("securityRequirement") || field._1.equals("security")
      }} 
    }
    json
  }

  /**
   * Returns the index just after the last slash anywhere in the path, not just after the marker.
   * So "/resources/a/b.txt" yields the start of "b.txt".
   */
  private def resourceIndexInString(path: String, resource: String): Option[Int] = {
    if (path.contains(resource)) {
    // index just past the last '/'
      val lastIndexOfSlash = path.lastIndexOf("/")
      Some(lastIndexOfSlash + 1)
    } else
      None
  }

  // Each map entry becomes its own route once, when the servlet is built; later changes to the
  // maps add no routes.
  customActions.getGetActions.asScala.foreach { case (path, action) =>
    println(s"Mapping custom GET action to path $path")
    get(path) {
      execute(action)
    }
  }

  customActions.getPostActions.asScala.foreach { case (path, action) =>
    post(path) {
      execute(action)
    }
  }

  customActions.getPutActions.asScala.foreach { case (path, action) =>
    put(path) {
      execute(action)
    }
  }

  customActions.getDeleteActions.asScala.foreach { case (path, action) =>
    delete(path) {
      execute(action)
    }
  }

  /**
   * Builds arguments by position, taking each target type from the reflected method's parameter
   * types. A NumberFormatException during conversion halts with 400 naming the parameter. This
   * happens before the privilege check, so a type mismatch answers 400 even for an unprivileged
   * caller.
   */
  def execute(action: CustomAction): Object = {

    val arguments = new Array[Object](action.getParameters.size)
    for (i <- 0 to (action.getParameters.size - 1)) {
      val parameterClass: Class[_] = action.getMethod.getParameterTypes()(i)
      val actionParam = action.getParameters()(i)
      try {
        arguments(i) = toArgument(actionParam, parameterClass)
      } catch {
        case e: NumberFormatException => {
          halt(400, s"type mismatch in parameter: ${actionParam.getName}")
        }
      }
    }

    if (action.getPrivilege != null)
      assertPrivileged(action.getPrivilege)

    val result = action.execute(arguments)
    // A null result matches neither typed case and so also ends in the 500 halt.
    result match {
      case actionResponse: Response =>
        status = actionResponse.getStatus
        // Headers are added, not replaced, so they sit alongside the CORS header set in the before
        // filter.
        for (header <- actionResponse.getHeaders.asScala) {
          response.addHeader(header._1, header._2)
        }
        actionResponse.getEntity()
      case s: String => result
      case _ => halt(500, "Response should be of type Response or String")
    }
  }

  /**
   * A parameter named "body" always receives the raw request body, whatever the declared type.
   * Otherwise the request value is parsed; when it is absent, the declared default is parsed
   * instead.
   */
  def toArgument(parameter: CustomActionParameter, parameterClass: Class[_]) : Object = {
    val paramVal: Option[String] = params(request).get(parameter.getName)
    val defaultValue: String = parameter.getDefaultValue
    if (parameter.getName.equals("body"))
      request.body
    else parameterClass match {
      // Primitive types fall back to zero or false when there is no request value and no default,
      // because they cannot hold null. Boxed types fall back to null. E.g. int with default "5"
      // and no request value gives 5.
      case java.lang.Integer.TYPE => paramVal.map(java.lang.Integer.valueOf(_)).getOrElse(if (defaultValue == null) java.lang.Integer.valueOf(0) else new Integer(defaultValue))
      //Integer automatically converts to java.lang.Integer
      case x if x == classOf[java.lang.Integer] => paramVal.map(java.lang.Integer.valueOf(_)).getOrElse(if (defaultValue == null) null else new Integer(defaultValue))
      case java.lang.Double.TYPE => paramVal.map(java.lang.Double.valueOf(_)).getOrElse(if (defaultValue == null) java.lang.Double.valueOf(0.0) else new java.lang.Double(defaultValue))
      case x if x == classOf[java.lang.Double] => paramVal.map(java.lang.Double.valueOf(_)).getOrElse(if (defaultValue == null) null else new java.lang.Double(defaultValue))
      case java.lang.Short.TYPE => paramVal.map(java.lang.Short.valueOf(_)).getOrElse(if (defaultValue == null) java.lang.Short.valueOf(0.toShort) else new java.lang.Short(defaultValue))
      case x if x == classOf[java.lang.Short] => paramVal.map(java.lang.Short.valueOf(_)).getOrElse(if (defaultValue == null) null else new java.lang.Short(defaultValue))
      case java.lang.Long.TYPE => paramVal.map(java.lang.Long.valueOf(_)).getOrElse(if (defaultValue == null) java.lang.Long.valueOf(0L) else new java.lang.Long(defaultValue))
      case x if x == classOf[java.lang.Long] => paramVal.map(java.lang.Long.valueOf(_)).getOrElse(if (defaultValue == null) null else new java.lang.Long(defaultValue))
      case java.lang.Float.TYPE => paramVal.map(java.lang.Float.valueOf(_)).getOrElse(if (defaultValue == null) java.lang.Float.valueOf(0.0f) else new java.lang.Float(defaultValue))
      case x if x == classOf[java.lang.Float] => paramVal.map(java.lang.Float.valueOf(_)).getOrElse(if (defaultValue == null) null else new java.lang.Float(defaultValue))
      case java.lang.Byte.TYPE => paramVal.map(java.lang.Byte.valueOf(_)).getOrElse(if (defaultValue == null) java.lang.Byte.valueOf(0.toByte) else new java.lang.Byte(defaultValue))
      case x if x == classOf[java.lang.Byte] => paramVal.map(java.lang.Byte.valueOf(_)).getOrElse(if (defaultValue == null) null else new java.lang.Byte(defaultValue))
      // Boolean.valueOf never throws: any text other than a case-insensitive "true", such as
      // "yes", becomes false.
      case java.lang.Boolean.TYPE =>  paramVal.map(java.lang.Boolean.valueOf(_)).getOrElse(if (defaultValue == null) java.lang.Boolean.valueOf(false) else new java.lang.Boolean(defaultValue))
      case x if x == classOf[java.lang.Boolean] =>  paramVal.map(java.lang.Boolean.valueOf(_)).getOrElse(if (defaultValue == null) null else new java.lang.Boolean(defaultValue))
      case x if x == classOf[String] => paramVal.getOrElse(if (defaultValue == null) null else defaultValue)
    }
  }
}
