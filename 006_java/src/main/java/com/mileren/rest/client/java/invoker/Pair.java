package com.mileren.rest.client.java.invoker;

/**
 * One query parameter: a name and its value.
 */
public class Pair {
}
