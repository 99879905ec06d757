/*
 * Stand-in for the data grid platform's space list (served by no registry).
 */
package org.openspaces.admin.space;

public class Spaces {

    private final Space[] spaces;

    public Spaces(Space[] spaces) {
        this.spaces = spaces;
    }

    public Space[] getSpaces() {
        return spaces;
    }
}
