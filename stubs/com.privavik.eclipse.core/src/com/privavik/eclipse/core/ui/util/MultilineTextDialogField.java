/* Stand-in for the maker's core plug-in: a multi-line text field reporting its edits. */
package com.privavik.eclipse.core.ui.util;

import com.privavik.eclipse.core.portability.wizard.DialogField;
import com.privavik.eclipse.core.portability.wizard.IDialogFieldListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * A wrapping, scrolling multi-line text. Every edit is reported to the listener with this field.
 */
public class MultilineTextDialogField implements DialogField {

    private final IDialogFieldListener listener;

    private Text textControl;

    private String text = ""; //$NON-NLS-1$

    public MultilineTextDialogField(IDialogFieldListener listener) {
        this.listener = listener;
    }

    /**
     * Creates the text control on the first call; later calls, and a null parent, return the
     * control already made (null if there is none yet).
     */
    public Text getTextControl(Composite parent) {
        if (textControl == null && parent != null) {
            textControl = new Text(parent, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
            textControl.setFont(parent.getFont());
            textControl.setText(text);
            textControl.addModifyListener(e -> {
                text = textControl.getText();
                if (listener != null) {
                    listener.dialogFieldChanged(this);
                }
            });
        }
        return textControl;
    }

    public String getText() {
        return text;
    }

    /**
     * Sets the text; null is taken as an empty text. Once the control exists, the change is
     * reported through its modify listener.
     */
    public void setText(String value) {
        text = value == null ? "" : value; //$NON-NLS-1$
        if (textControl != null && !textControl.isDisposed()) {
            textControl.setText(text);
        }
    }
}
