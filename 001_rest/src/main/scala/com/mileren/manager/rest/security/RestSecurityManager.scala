/*
 * Authenticates REST callers with a security manager built from the "grid" component security
 * properties, but only when the system property com.gs.security.enabled equals "true", ignoring
 * case. The companion object holds at most one instance, set by init. Its validate returns None
 * until init succeeds with security on, so init must run first. Any throwable during
 * authentication yields None instead of escaping.
 */
package com.mileren.manager.rest.security

import com.mileren.security.directory.User
import com.mileren.security.{AuthenticationException, SecurityFactory}
import grizzled.slf4j.Logger

import scala.util.{Success, Try}

class RestSecurityManager() {

  val logger = Logger(getClass)

  logger.debug( "Creating Security Manager")

  /**
   * Built during construction, so a failure to load properties or create the manager throws from
   * the constructor, which init turns into a Failure.
   */
  private val securityManager = {
    val properties = SecurityFactory.loadComponentSecurityProperties( "grid", false )
    SecurityFactory.createSecurityManager( properties )
  }

  def validate( userName:String, password:String):Option[RestUser] =
    try {
      val authentication = securityManager.authenticate(new User( userName, password ))
      Some( RestUser( userName, password, authentication.getGrantedAuthorities ))
    } catch {
      case authenticationError:AuthenticationException => logger.debug( s"Authentication failed for user $userName", authenticationError )
        None
      case t:Throwable => logger.error( s"Authentication failed for user $userName", t )
        None
    }

  def close():Unit = {
    securityManager.close()
  }
}

object RestSecurityManager {

  private def isSecured:Boolean = sys.props.get("com.gs.security.enabled").exists(_.equalsIgnoreCase("true") )

  private var securityManager:Option[RestSecurityManager] = None

  def init():Try[Option[RestSecurityManager]] = {
    // Cleared first so that a failed or unsecured init never leaves an earlier instance answering
    // validate.
    securityManager = None
    if( isSecured )
      Try{
        securityManager = Some( new RestSecurityManager() )
        securityManager
      }
    else
      Success(None)
  }

  def close():Unit = {
    // Does nothing when init created no instance.
    securityManager.map(
      _.close()
    )
  }

  def validate( userName:String, password:String):Option[RestUser] =
    securityManager.flatMap(
      _.validate( userName, password )
    )
}
