package cloud.torviria.husseinamer;

/**
 * The state of Podcast25764_PlaylistManager's last load, expand or save, stored by name.
 */
public enum PlaylistStatus {
    /**
     * Statuses are stored by name, so renaming a constant breaks reading statuses stored under the
     * old name.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
