/*
 * Stand-in for the data grid platform's query type (served by no registry): what a query asks of
 * one type of the space.
 */
package com.mileren.query;

public interface ISpaceQuery<T> {

    String getTypeName();
}
