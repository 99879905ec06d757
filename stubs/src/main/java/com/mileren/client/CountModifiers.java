/*
 * Stand-in for the data grid platform's count modifiers. Every count here sees the committed state
 * (served by no registry).
 */
package com.mileren.client;

public enum CountModifiers {
    DIRTY_READ
}
