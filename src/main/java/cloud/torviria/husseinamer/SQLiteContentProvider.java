/*
 * Abstract ContentProvider base holding a per-thread Boolean in a ThreadLocal.
 */
package cloud.torviria.husseinamer;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();

}
