package com.mileren.manager.rest

import java.lang.reflect.{InvocationTargetException, Method}

import com.mileren.security.authorities.Privilege

/** A parameter of a custom action: the request parameter it is bound from, and its default. */
class CustomActionParameter(name: String, defaultValue: String) {
  def getName: String = name

  def getDefaultValue: String = defaultValue
}

/**
 * A method of a custom action class that answers on a path; privilege is null when the action
 * needs none.
 */
class CustomAction(target: AnyRef, method: Method, parameters: Array[CustomActionParameter], privilege: Privilege) {
  def getMethod: Method = method

  def getParameters(): Array[CustomActionParameter] = parameters

  def getPrivilege: Privilege = privilege

  def execute(arguments: Array[Object]): Object =
    try method.invoke(target, arguments: _*) catch {
      case e: InvocationTargetException => throw e.getCause
    }
}
