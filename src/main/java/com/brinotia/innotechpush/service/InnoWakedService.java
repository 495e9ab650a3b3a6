/*
 * Subclasses the imported EnhService without overriding anything, so all behavior is inherited.
 */
package com.brinotia.innotechpush.service;

import com.sdk.plus.EnhService;

public class InnoWakedService extends EnhService {

}
