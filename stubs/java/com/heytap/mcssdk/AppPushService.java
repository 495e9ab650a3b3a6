// Stand-in for the HeyTap push SDK's AppPushService (com.heytap.mcssdk), which no registry serves here:
// the newer base of the app's push service, reached through the HeyTap action; it handles messages as
// PushService does.
package com.heytap.mcssdk;

public class AppPushService extends PushService {
}
