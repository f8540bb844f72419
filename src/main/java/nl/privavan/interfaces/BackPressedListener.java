/*
 * Callback for handling a back press, returning a boolean result.
 */
package nl.privavan.interfaces;

public interface BackPressedListener {
    public boolean performOnBackPressed();
}
