package com.norvarel.open.qbase.account;

/**
 * Posted on the EventBus when a user has signed in and been stored in UserSession.
 */
public class LoginEvent {
}
