/*
 * Receives instance ID token refresh callbacks and ignores them.
 */
package com.daldavan.tgusa;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
    }
}
