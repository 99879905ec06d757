/*
 * Adds HTTP Basic authentication to a Scalatra app and hands every credential check to the shared
 * RestSecurityManager object, which must have been initialised first.
 */
package com.mileren.manager.rest.security

import javax.servlet.http.{HttpServletResponse, HttpServletRequest}

import grizzled.slf4j.Logger
import org.scalatra.ScalatraBase
import org.scalatra.auth.strategy.BasicAuthStrategy

class XAPBasicAuthStrategy( override protected val app:ScalatraBase, realm:String )
  extends BasicAuthStrategy[RestUser]( app, realm){

  val logger = Logger(getClass)

  logger.debug( "Creating XAPBasicAuthStrategy")

  override def name: String = "Basic"

  /**
   * Returns None, which rejects the login, for bad credentials and also whenever security is
   * disabled or init did not succeed.
   */
  override protected def validate(userName: String, password: String)(implicit request: HttpServletRequest, response: HttpServletResponse): Option[RestUser] = {
    RestSecurityManager.validate( userName, password )
  }

  /**
   * The username alone serves as the user's identifier.
   */
  override protected def getUserId(user: RestUser)(implicit request: HttpServletRequest, response: HttpServletResponse): String = user.username
}
