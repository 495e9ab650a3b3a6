/*
 * Subclasses the imported PushService without overriding anything, so all behavior is inherited.
 */
package com.brinotia.innotechpush.service;

import com.igexin.sdk.PushService;

public class GetuiPushService extends PushService {
}
