/* Stand-in for the maker's core plug-in: JDT UI's text field with this package's types. */
package com.privavik.eclipse.core.portability.wizard;

/**
 * A single-line text with an optional label, as JDT UI's StringDialogField.
 */
public class SimpleStringDialogField
        extends org.eclipse.jdt.internal.ui.wizards.dialogfields.StringDialogField
        implements DialogField {

    public SimpleStringDialogField() {
        super();
    }

    /**
     * Registers a listener that is told of every change with this field.
     */
    public void setDialogFieldListener(IDialogFieldListener listener) {
        setDialogFieldListener(ListenerBridge.forward(this, listener));
    }
}
