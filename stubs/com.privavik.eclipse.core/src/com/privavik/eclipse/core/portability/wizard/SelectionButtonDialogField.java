/* Stand-in for the maker's core plug-in: JDT UI's check box or radio field with this package's types. */
package com.privavik.eclipse.core.portability.wizard;

/**
 * A check box or radio button, as JDT UI's SelectionButtonDialogField.
 */
public class SelectionButtonDialogField
        extends org.eclipse.jdt.internal.ui.wizards.dialogfields.SelectionButtonDialogField
        implements DialogField {

    public SelectionButtonDialogField(int buttonStyle) {
        super(buttonStyle);
    }

    /**
     * Registers a listener that is told of every change with this field.
     */
    public void setDialogFieldListener(IDialogFieldListener listener) {
        setDialogFieldListener(ListenerBridge.forward(this, listener));
    }
}
