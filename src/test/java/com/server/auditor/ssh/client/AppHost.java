/*
 * Test helper that creates the app's session storage service through Robolectric and registers its
 * binder, so that later bindService calls for that component connect to a live instance.
 */
package com.server.auditor.ssh.client;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.server.auditor.ssh.client.session.service.SessionStorageService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for tests what Android does for the app: creates SessionStorageService when something binds it and hands
 * its binder to the caller (Robolectric hands a null binder for services that no test registered).
 */
public final class AppHost {

    private AppHost() {
    }

    public static SessionStorageService bindServices() {
        Application application = RuntimeEnvironment.getApplication();
        // setupService runs the service's create lifecycle, so onBind below sees a service that
        // has been set up.
        SessionStorageService service = Robolectric.setupService(SessionStorageService.class);
        ComponentName name = new ComponentName(application, SessionStorageService.class);
        // The binder is taken once here; every later bind to this component receives that same
        // binder, and the returned service is that same instance.
        shadowOf(application).setComponentNameAndServiceForBindService(name,
                service.onBind(new Intent().setComponent(name)));
        return service;
    }
}
