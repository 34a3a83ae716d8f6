/*
 * Calls StartUpBootReceiver with a boot-completed intent and checks that MainService is started
 * only when SERVICE_ON holds "true".
 */
package com.welvirel.tl.ss.music.edge.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.welvirel.tl.ss.music.edge.provider.SettingsStore;
import com.welvirel.tl.ss.music.edge.service.MainService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartUpBootReceiverEdgeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Calls onReceive directly instead of broadcasting, then idles two seconds so delayed start
     * work runs.
     */
    private void boot() {
        new StartUpBootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void bootStartsTheEdgeServiceOnlyWhenItWasOn() {
        SettingsStore.putString(app, "SERVICE_ON", "false");
        boot();
        // With "false" no service start is recorded at all.
        assertNull(shadowOf(app).getNextStartedService());

        SettingsStore.putString(app, "SERVICE_ON", "true");
        boot();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
