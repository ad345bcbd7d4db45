package com.brimevia.services.newapiretrofit.responses;

/**
 * Envelope of the box API's answers: the payload sits under "data".
 */
public class NewResponse<T> {

    public T data;

    public NewResponse() {
    }
}
