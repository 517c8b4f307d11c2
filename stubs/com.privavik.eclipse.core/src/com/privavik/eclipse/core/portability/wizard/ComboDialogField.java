/* Stand-in for the maker's core plug-in: JDT UI's combo field with this package's types. */
package com.privavik.eclipse.core.portability.wizard;

/**
 * A combo with an optional label, as JDT UI's ComboDialogField.
 */
public class ComboDialogField extends org.eclipse.jdt.internal.ui.wizards.dialogfields.ComboDialogField
        implements DialogField {

    public ComboDialogField(int flags) {
        super(flags);
    }

    /**
     * Registers a listener that is told of every change with this field.
     */
    public void setDialogFieldListener(IDialogFieldListener listener) {
        setDialogFieldListener(ListenerBridge.forward(this, listener));
    }
}
