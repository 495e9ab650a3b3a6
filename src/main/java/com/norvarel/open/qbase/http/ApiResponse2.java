package com.norvarel.open.qbase.http;

/**
 * The envelope of a base-library API answer: code 0 means success, data is the payload.
 */
public class ApiResponse2<T> {
    public int code;
    public T data;
}
