/*
 * Makes Service.startForeground a no-op in Robolectric tests when the id is 0, so the call is
 * simply ignored there.
 */
package com.zenlavex.kepler;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * The host's part: as on a device, startForeground with id 0 leaves the service in the background
 * (KService calls startForeground(0, null)), where Robolectric's own shadow would fail.
 */
@Implements(Service.class)
public class ForegroundShadow extends ShadowService {

    @Implementation
    protected void startForeground(int id, Notification notification) throws Exception {
        // Any other id, negative ones included, goes to ShadowService's handling along with its
        // notification.
        if (id != 0) {
            super.startForeground(id, notification);
        }
    }
}
