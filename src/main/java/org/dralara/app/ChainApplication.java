/*
 * Runs once per process at application start, calling four app-wide setup routines in fixed order
 * on the main thread.
 */
package org.dralara.app;

import android.app.Application;

public final class ChainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AnnouncementDeliveryBaseline.initialize(this);
        GatewayPool.initialize(this);
        PublicInstaller.prepareAsync(this);
        HostKitStore.warm(this);
    }
}
