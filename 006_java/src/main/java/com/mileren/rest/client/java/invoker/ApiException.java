package com.mileren.rest.client.java.invoker;

/**
 * Failure of an API call, handed to {@link ApiCallback#onFailure}.
 */
public class ApiException extends Exception {
}
