/*
 * Part of the PHONE STAND-IN (Robolectric is the host): bindService to a service that the Phone
 * runs is answered as Android does, with the binder that the running instance's onBind gives for
 * that very intent, delivered to onServiceConnected on the main thread. Other binds go to
 * Robolectric's default.
 */
package com.dormevex.stubs;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowPhoneContext extends ShadowContextImpl {
    private static final Set<ServiceConnection> sServed = Collections.newSetFromMap(new IdentityHashMap<>());

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
        Service service = Phone.runningService(intent);
        if (service == null) {
            return super.bindService(intent, conn, flags);
        }
        IBinder binder = service.onBind(intent);
        sServed.add(conn);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sServed.contains(conn)) {
                conn.onServiceConnected(intent.getComponent(), binder);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection conn) {
        if (!sServed.remove(conn)) {
            super.unbindService(conn);
        }
    }
}
