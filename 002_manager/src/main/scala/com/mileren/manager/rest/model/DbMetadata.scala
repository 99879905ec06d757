/*
 * A list of DbTableInfo entries, created empty and then filled.
 */
package com.mileren.manager.rest.model

import java.util.ArrayList

case class DbMetadata() extends ArrayList[DbTableInfo]
