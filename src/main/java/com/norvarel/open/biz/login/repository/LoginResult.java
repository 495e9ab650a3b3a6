package com.norvarel.open.biz.login.repository;

/**
 * The answer of the login server: code 0 means success, data is the payload (the user for a
 * login).
 */
public class LoginResult<T> {
    public int code;
    public T data;
}
