/*
 * Stand-in for the data grid platform's clear modifiers (served by no registry).
 */
package com.mileren.client;

public enum ClearModifiers {
    NONE
}
