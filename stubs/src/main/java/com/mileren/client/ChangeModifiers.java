/*
 * Stand-in for the data grid platform's change modifiers. A change here always returns its detailed
 * results (served by no registry).
 */
package com.mileren.client;

public enum ChangeModifiers {
    RETURN_DETAILED_RESULTS
}
