/* Stand-in for the maker's core plug-in: adapter of the list dialog field. */
package com.privavik.eclipse.core.portability.wizard;

/**
 * Told of button presses, selection changes and double clicks in a {@link ListDialogField}.
 */
public interface IListAdapter {

    void customButtonPressed(ListDialogField field, int index);

    void selectionChanged(ListDialogField field);

    void doubleClicked(ListDialogField field);
}
