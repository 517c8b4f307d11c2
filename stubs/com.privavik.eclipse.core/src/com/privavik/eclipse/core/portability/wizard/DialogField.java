/* Stand-in for the maker's core plug-in: common type of the dialog fields, over JDT UI's. */
package com.privavik.eclipse.core.portability.wizard;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Common type of this package's dialog fields, as handed to {@link IDialogFieldListener}. It is an
 * interface because each field already extends its JDT UI namesake.
 */
public interface DialogField {

    static Control createEmptySpace(Composite parent) {
        return org.eclipse.jdt.internal.ui.wizards.dialogfields.DialogField.createEmptySpace(parent);
    }

    static Control createEmptySpace(Composite parent, int span) {
        return org.eclipse.jdt.internal.ui.wizards.dialogfields.DialogField.createEmptySpace(parent,
                span);
    }
}
