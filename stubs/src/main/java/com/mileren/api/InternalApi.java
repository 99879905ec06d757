/*
 * Stand-in for the data grid platform's marker of internal API (served by no registry).
 */
package com.mileren.api;

import java.lang.annotation.Documented;

@Documented
public @interface InternalApi {
}
