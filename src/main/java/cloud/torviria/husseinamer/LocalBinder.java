package cloud.torviria.husseinamer;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by a local service's onBind. Clients in the same process reach the service
 * through serviceReference; the reference is weak so a bound client does not keep a destroyed
 * service alive.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
