package com.selberia.radioGlam;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients in this process reach the service itself
 * through serviceReference; the weak reference keeps a client from holding the service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<>(service);
    }
}
