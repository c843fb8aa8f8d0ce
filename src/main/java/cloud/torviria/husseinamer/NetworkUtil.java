/*
 * Reports whether any network interface is up and whether external storage is mounted read-write,
 * both through static calls that need no Context.
 */
package cloud.torviria.husseinamer;

import android.os.Environment;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Checks that need no Context: a network interface is up, and external storage is writable.
 */
final class NetworkUtil {
    private NetworkUtil() {
    }

    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when there are none, which counts as
            // unavailable.
            while (interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failure to list interfaces is logged and reported as no network.
            e.printStackTrace();
        }
        return false;
    }

    static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
