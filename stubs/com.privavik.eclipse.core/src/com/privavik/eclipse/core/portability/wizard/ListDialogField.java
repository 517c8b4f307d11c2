/* Stand-in for the maker's core plug-in: JDT UI's list dialog field with this package's types. */
package com.privavik.eclipse.core.portability.wizard;

import org.eclipse.jface.viewers.ILabelProvider;

/**
 * A list with buttons, as JDT UI's ListDialogField. Its adapter and listener receive this field.
 */
public class ListDialogField extends org.eclipse.jdt.internal.ui.wizards.dialogfields.ListDialogField<Object>
        implements DialogField {

    public ListDialogField(IListAdapter adapter, String[] buttonLabels, ILabelProvider labelProvider) {
        this(new AdapterForwarder(adapter), buttonLabels, labelProvider);
    }

    private ListDialogField(AdapterForwarder forwarder, String[] buttonLabels,
            ILabelProvider labelProvider) {
        super(forwarder, buttonLabels, labelProvider);
        forwarder.field = this;
    }

    /**
     * Registers a listener that is told of every change with this field.
     */
    public void setDialogFieldListener(IDialogFieldListener listener) {
        setDialogFieldListener(ListenerBridge.forward(this, listener));
    }

    /**
     * Hands JDT's adapter calls on to the caller's adapter with the stand-in field.
     */
    private static class AdapterForwarder
            implements org.eclipse.jdt.internal.ui.wizards.dialogfields.IListAdapter<Object> {

        private final IListAdapter adapter;

        private ListDialogField field;

        AdapterForwarder(IListAdapter adapter) {
            this.adapter = adapter;
        }

        public void customButtonPressed(
                org.eclipse.jdt.internal.ui.wizards.dialogfields.ListDialogField<Object> f, int index) {
            if (adapter != null) {
                adapter.customButtonPressed(field, index);
            }
        }

        public void selectionChanged(
                org.eclipse.jdt.internal.ui.wizards.dialogfields.ListDialogField<Object> f) {
            if (adapter != null) {
                adapter.selectionChanged(field);
            }
        }

        public void doubleClicked(
                org.eclipse.jdt.internal.ui.wizards.dialogfields.ListDialogField<Object> f) {
            if (adapter != null) {
                adapter.doubleClicked(field);
            }
        }
    }
}
