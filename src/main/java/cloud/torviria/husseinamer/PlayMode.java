package cloud.torviria.husseinamer;

/**
 * How PLAY reaches an episode that is not in the cache: STREAM plays it from its URL, DOWNLOAD
 * downloads it first. The names are the values stored by the DEFAULT_PLAY_MODE preference.
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD
}
