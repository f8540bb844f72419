package nl.privavan.interfaces;

/**
 * Listener interface to follow refreshes.
 * {@link #isRefreshing(int)} is called while a refresh is going on,
 * {@link #onRefreshed(int)} when the refresh has finished.
 */
public interface RefreshListener {
    
    /**
     * The status codes are not defined here; the refreshing side defines them.
     */
    void onRefreshed(int status);
    void isRefreshing(int status);
    
}
