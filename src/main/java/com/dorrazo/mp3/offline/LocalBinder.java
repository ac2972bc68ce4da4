package com.dorrazo.mp3.offline;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client of this process its service. The reference is weak, so a client that
 * keeps the binder does not keep a destroyed service alive.
 */
public class LocalBinder extends Binder {
    public final WeakReference<? extends Service> serviceReference;

    public LocalBinder(Service service) {
        serviceReference = new WeakReference<>(service);
    }
}
