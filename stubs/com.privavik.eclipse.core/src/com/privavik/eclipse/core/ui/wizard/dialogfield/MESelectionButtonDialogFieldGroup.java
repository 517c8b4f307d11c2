/* Stand-in for the maker's core plug-in: button group field that tells which button is selected. */
package com.privavik.eclipse.core.ui.wizard.dialogfield;

import com.privavik.eclipse.core.portability.wizard.SelectionButtonDialogFieldGroup;

/**
 * A button group that also reports the index of its selected button.
 */
public class MESelectionButtonDialogFieldGroup extends SelectionButtonDialogFieldGroup {

    private final int buttonCount;

    public MESelectionButtonDialogFieldGroup(int buttonsStyle, String[] buttonNames, int nColumns) {
        super(buttonsStyle, buttonNames, nColumns);
        this.buttonCount = buttonNames.length;
    }

    /**
     * The index of the first selected button, or -1 when none is selected.
     */
    public int getSelectedIndex() {
        for (int i = 0; i < buttonCount; i++) {
            if (isSelected(i)) {
                return i;
            }
        }
        return -1;
    }
}
