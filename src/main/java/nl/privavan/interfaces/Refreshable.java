package nl.privavan.interfaces;

import android.os.Bundle;

/**
 * Something whose content can be refreshed.
 */
public interface Refreshable {
    
    /**
     * Refresh content based on args. Args may be null.
     * 
     * @param callerID to track who requested refresh
     */
    void refresh(int callerID, Bundle args);
    
}
