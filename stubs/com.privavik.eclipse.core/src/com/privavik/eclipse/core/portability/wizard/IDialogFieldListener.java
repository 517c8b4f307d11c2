/* Stand-in for the maker's core plug-in: listener of this package's dialog fields. */
package com.privavik.eclipse.core.portability.wizard;

/**
 * Told when a dialog field changes; receives the field itself.
 */
public interface IDialogFieldListener {

    void dialogFieldChanged(DialogField field);
}
