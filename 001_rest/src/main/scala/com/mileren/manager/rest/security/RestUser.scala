/*
 * Holds an authenticated caller's name, password and the authorities returned by authentication.
 */
package com.mileren.manager.rest.security

import com.mileren.security.authorities.GrantedAuthorities

case class RestUser(username:String,password:String,authorities:GrantedAuthorities )
