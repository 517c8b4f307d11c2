/* Stand-in for the maker's core plug-in: bridge from JDT UI's field listener to this package's. */
package com.privavik.eclipse.core.portability.wizard;

/**
 * Makes a JDT UI field listener that tells this package's listener about the stand-in field.
 */
final class ListenerBridge {

    private ListenerBridge() {
    }

    /**
     * A JDT listener reporting field to listener, or null when listener is null.
     */
    static org.eclipse.jdt.internal.ui.wizards.dialogfields.IDialogFieldListener forward(
            DialogField field, IDialogFieldListener listener) {
        if (listener == null) {
            return null;
        }
        return changed -> listener.dialogFieldChanged(field);
    }
}
