/*
 * Creates the push registrar, always a GcmRegistrar built on the given context.
 */
package com.server.auditor.ssh.client.notifications;

import android.content.Context;

public class PushRegistrarFactory {

    public static PushRegistrar create(Context ctx) {
        return new GcmRegistrar(ctx);
    }
}
