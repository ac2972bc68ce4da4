/*
 * A LocalBinder whose constructor accepts only a Service subclass.
 */
package com.dorrazo.mp3.offline;

import android.app.Service;

public class ServiceBinder<S extends Service> extends LocalBinder {
    public ServiceBinder(S service) {
        super(service);
    }
}
