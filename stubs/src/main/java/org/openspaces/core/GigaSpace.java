/*
 * Stand-in for the data grid platform's space API (served by no registry): a space found by name.
 */
package org.openspaces.core;

public interface GigaSpace {

    String getSpaceName();
}
