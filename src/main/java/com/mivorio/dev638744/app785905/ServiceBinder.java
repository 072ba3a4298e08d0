package com.mivorio.dev638744.app785905;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** An in-process binder that hands the bound client the service itself. */
public class ServiceBinder<T extends Service> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
