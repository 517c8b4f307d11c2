/*
 * Asks the user to choose a profiling mode, performance or memory, and whether to keep that
 * choice. The radio group reports to this dialog as its listener, which copies the selected index
 * into the return code. The only button just closes, so open() returns that index. persistMode
 * reads the checkbox afterwards. A link opens a help page.
 */
package com.privavik.eclipse.visualvm.ui;

import com.privavik.eclipse.core.portability.wizard.DialogField;
import com.privavik.eclipse.core.portability.wizard.IDialogFieldListener;
import com.privavik.eclipse.core.portability.wizard.SelectionButtonDialogField;
import com.privavik.eclipse.core.ui.dialog.LinkDialog;
import com.privavik.eclipse.core.ui.util.SWTUtil;
import com.privavik.eclipse.core.ui.wizard.dialogfield.MESelectionButtonDialogFieldGroup;
import com.privavik.eclipse.visualvm.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Link;

public class ProfileModeSelectionDialog extends MessageDialog implements
        IDialogFieldListener {

    private MESelectionButtonDialogFieldGroup modeDF;

    /**
     * This is the initially selected radio index: 0 is the first button, performance, and 1 is the
     * second, memory.
     */
    private int currentProfilingMode;

    private SelectionButtonDialogField persistDF;

    public ProfileModeSelectionDialog(int currentMode) {
        // The dialog has no parent shell, image or message, and its single OK button at index 0 is
        // the default.
        super(null, Messages.ProfileModeSelectionDialog_dialog_title_profile_mode, null,
                null, MessageDialog.NONE,
                new String[] { IDialogConstants.OK_LABEL }, 0);
        this.currentProfilingMode = currentMode;
    }

    protected Control createCustomArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(1, false);
        composite.setLayout(gl);

        this.modeDF = new MESelectionButtonDialogFieldGroup(
                SWT.RADIO, new String[] {
                        Messages.ProfileModeSelectionDialog_radio_performance,
                        Messages.ProfileModeSelectionDialog_radio_memory }, 1);

        modeDF.setLabelText(Messages.ProfileModeSelectionDialog_label_select_mode);
        modeDF.getLabelControl(composite);

        modeDF.getSelectionButtonsGroup(composite);
        GridData gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalIndent = 10;
        modeDF.getSelectionButtonsGroup(composite).setLayoutData(gd);
        modeDF.setDialogFieldListener(this);
        // (mode + 1) % 2 is the other radio. For mode 1, index 0 is cleared and then index 1 is
        // set, so only the current mode starts checked. This assumes the mode is 0 or 1.
        modeDF.setSelection((currentProfilingMode + 1) % 2, false);
        modeDF.setSelection(currentProfilingMode, true);

        persistDF = new SelectionButtonDialogField(SWT.CHECK);
        persistDF.setLabelText(Messages.ProfileModeSelectionDialog_label_prompt_configuration);
        persistDF.doFillIntoGrid(composite, 1);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.verticalIndent = 15;
        persistDF.getSelectionButton(composite).setLayoutData(gd);

        Link helpLink = new Link(composite, SWT.NONE);
        helpLink.setText(Messages.ProfileModeSelectionDialog_link_change_profile);
        helpLink.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The help page is opened from the display queue instead of inside the link's
                // selection event.
                SWTUtil.postOnDisplayQueue(new LinkDialog.HelpRunnable(
                        "/com.privavik.myeclipse.profiling.doc/html/quickstarts/profiler/index.html"));
            }
        });

        // This syncs the return code with the initial selection, so pressing OK without touching
        // the radios returns the current mode.
        dialogFieldChanged(modeDF);

        return composite;
    }

    public void dialogFieldChanged(DialogField field) {
        if (field == modeDF) {
            // The selected radio index becomes the value that open() yields once the dialog
            // closes.
            setReturnCode(modeDF.getSelectedIndex());
        }
    }

    /**
     * Every button just closes. The return code is not overwritten, so open() yields the chosen
     * mode index; closing the window or pressing Escape yields SWT.DEFAULT instead.
     */
    protected void buttonPressed(int buttonId) {
        close();
    }

    /**
     * Call this only after the dialog area has been created, since persistDF is assigned in
     * createCustomArea.
     */
    public boolean persistMode() {
        return persistDF.isSelected();
    }

}
