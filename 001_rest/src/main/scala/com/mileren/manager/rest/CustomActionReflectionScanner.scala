/*
 * Scans the classpath with ClassGraph for classes annotated with CustomManagerResource, makes one
 * instance of each, and registers every public method that carries a JAX-RS GET, POST, PUT or
 * DELETE annotation as a CustomAction. Each action goes into the map of the shared
 * CustomActionsManager for that HTTP method, keyed by its joined path. An action also records its
 * query parameter names and defaults, and the privilege taken from RolesAllowed. scanClasspath
 * must run before the maps are read.
 */
package com.mileren.manager.rest

import java.lang.reflect.Method
import javax.annotation.security.RolesAllowed
import javax.ws.rs.{DELETE, DefaultValue, GET, POST, PUT, Path, QueryParam}

import com.mileren.security.authorities.GridAuthority.GridPrivilege
import com.mileren.security.authorities.MonitorAuthority.MonitorPrivilege
import com.mileren.security.authorities.Privilege
import grizzled.slf4j.Logger
import io.github.classgraph.ClassGraph
import org.openspaces.admin.internal.admin.DefaultAdmin
import org.openspaces.admin.rest.CustomManagerResource

import scala.collection.JavaConverters._

/**
 * Finds the classes on the classpath marked as custom REST actions and registers each of their
 * actions with the manager (see CustomManagerResource for how a class declares them).
 */
class CustomActionReflectionScanner(customActions: CustomActionsManager, admin: DefaultAdmin) {

  private val logger = Logger(getClass)

  def scanClasspath(): Unit = {
    // The scan result holds open resources, so it is closed in the finally even when loading or
    // registering a class throws.
    val scan = new ClassGraph().enableAnnotationInfo().scan()
    try scan.getClassesWithAnnotation(classOf[CustomManagerResource].getName).loadClasses().asScala.foreach(register)
    finally scan.close()
  }

  private def register(actionClass: Class[_]): Unit = {
    // A public constructor taking exactly one DefaultAdmin wins and gets the manager's admin;
    // otherwise the public no-argument constructor is used, and its absence throws out of
    // scanClasspath. One instance serves all actions of the class.
    val target = actionClass.getConstructors.find(_.getParameterTypes.sameElements(Array(classOf[DefaultAdmin])))
      .map(_.newInstance(admin)).getOrElse(actionClass.getConstructor().newInstance()).asInstanceOf[AnyRef]
    val basePath = Option(actionClass.getAnnotation(classOf[Path])).map(_.value).getOrElse("")
    for (method <- actionClass.getMethods) {
      // Both paths are split on "/" and empty segments are dropped, so class path "/a/" with
      // method path "b" gives "/a/b", and no Path at all gives "/".
      val path = "/" + (basePath.split("/") ++ Option(method.getAnnotation(classOf[Path])).map(_.value.split("/")).getOrElse(Array()))
        .filter(_.nonEmpty).mkString("/")
      val actions = Seq(classOf[GET] -> customActions.getGetActions, classOf[POST] -> customActions.getPostActions,
        classOf[PUT] -> customActions.getPutActions, classOf[DELETE] -> customActions.getDeleteActions)
      // A method with several HTTP annotations lands in each matching map, and put replaces any
      // action already on that path.
      for ((annotation, registry) <- actions if method.isAnnotationPresent(annotation)) {
        logger.info(s"Custom action ${actionClass.getName}.${method.getName} answers ${annotation.getSimpleName} $path")
        registry.put(path, new CustomAction(target, method, parameters(method), privilege(method)))
      }
    }
  }

  /**
   * The request name is the QueryParam value, else the reflective parameter name; the default is
   * null without DefaultValue.
   */
  private def parameters(method: Method): Array[CustomActionParameter] = method.getParameters.map { parameter =>
    new CustomActionParameter(Option(parameter.getAnnotation(classOf[QueryParam])).map(_.value).getOrElse(parameter.getName),
      Option(parameter.getAnnotation(classOf[DefaultValue])).map(_.value).orNull)
  }

  private def privilege(method: Method): Privilege =
    // Only the first RolesAllowed entry counts, matched by name against GridPrivilege then
    // MonitorPrivilege; an unknown name aborts the scan, and no annotation or an empty list gives
    // null.
    Option(method.getAnnotation(classOf[RolesAllowed])).flatMap(_.value.headOption).map { name =>
      (GridPrivilege.values.toSeq ++ MonitorPrivilege.values.toSeq).find(_.name == name)
        .getOrElse(throw new IllegalArgumentException(s"Unknown privilege $name on ${method.getName}"))
    }.orNull
}
