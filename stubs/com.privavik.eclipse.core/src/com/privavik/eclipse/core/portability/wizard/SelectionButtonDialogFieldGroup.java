/* Stand-in for the maker's core plug-in: JDT UI's button group field, with an overridable button factory. */
package com.privavik.eclipse.core.portability.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * A group of check boxes or radio buttons, as JDT UI's SelectionButtonDialogFieldGroup. JDT keeps
 * its button factory private, so this class builds the buttons itself and lets subclasses add
 * controls next to each button through {@link #createSelectionButton}. The selection and enable
 * state of each button stays in JDT's field and is reached through its public methods.
 */
public class SelectionButtonDialogFieldGroup
        extends org.eclipse.jdt.internal.ui.wizards.dialogfields.SelectionButtonDialogFieldGroup
        implements DialogField {

    private final String[] buttonNames;

    private final int buttonsStyle;

    private final int nColumns;

    private Composite buttonComposite;

    private Button[] buttons;

    /**
     * As JDT's: a column count of zero or less puts all buttons on one row; with SWT.RADIO the
     * first button starts selected.
     */
    public SelectionButtonDialogFieldGroup(int buttonsStyle, String[] buttonNames, int nColumns) {
        super(buttonsStyle, buttonNames, nColumns);
        this.buttonNames = buttonNames;
        this.buttonsStyle = buttonsStyle;
        this.nColumns = nColumns > 0 ? nColumns : buttonNames.length;
    }

    /**
     * Creates the borderless composite holding the buttons on the first call (parent must not be
     * null then) and returns it afterwards.
     */
    @Override
    public Composite getSelectionButtonsGroup(Composite parent) {
        if (buttonComposite == null) {
            assertCompositeNotNull(parent);
            GridLayout layout = new GridLayout();
            layout.makeColumnsEqualWidth = true;
            layout.numColumns = nColumns;
            layout.marginHeight = 0;
            layout.marginWidth = 0;
            buttonComposite = new Composite(parent, SWT.NONE);
            buttonComposite.setFont(parent.getFont());
            buttonComposite.setLayout(layout);

            SelectionListener listener = new SelectionListener() {
                public void widgetSelected(SelectionEvent e) {
                    doWidgetSelected(e);
                }

                public void widgetDefaultSelected(SelectionEvent e) {
                    doWidgetSelected(e);
                }
            };
            buttons = new Button[buttonNames.length];
            for (int i = 0; i < buttonNames.length; i++) {
                buttons[i] = createSelectionButton(i, buttonComposite, listener);
            }
        }
        return buttonComposite;
    }

    /**
     * Creates the button at index in group. Called once per button while the group is built.
     */
    protected Button createSelectionButton(int index, Composite group, SelectionListener listener) {
        Button button = new Button(group, buttonsStyle | SWT.LEFT);
        button.setFont(group.getFont());
        button.setText(buttonNames[index]);
        button.setEnabled(isEnabled() && isEnabled(index));
        button.setSelection(isSelected(index));
        button.addSelectionListener(listener);
        button.setLayoutData(new GridData());
        return button;
    }

    private void doWidgetSelected(SelectionEvent e) {
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] == e.widget) {
                super.setSelection(i, buttons[i].getSelection());
                dialogFieldChanged();
                return;
            }
        }
    }

    /**
     * The button at index, or null before the group is created or for an index out of range.
     */
    @Override
    public Button getSelectionButton(int index) {
        if (buttons != null && index >= 0 && index < buttons.length) {
            return buttons[index];
        }
        return null;
    }

    @Override
    public void setSelection(int index, boolean selected) {
        super.setSelection(index, selected);
        Button button = getSelectionButton(index);
        if (isOkToUse(button)) {
            button.setSelection(isSelected(index));
        }
    }

    @Override
    public void enableSelectionButton(int index, boolean enable) {
        super.enableSelectionButton(index, enable);
        Button button = getSelectionButton(index);
        if (isOkToUse(button)) {
            button.setEnabled(isEnabled() && isEnabled(index));
        }
    }

    @Override
    protected void updateEnableState() {
        super.updateEnableState();
        if (buttons != null) {
            boolean enabled = isEnabled();
            for (int i = 0; i < buttons.length; i++) {
                if (isOkToUse(buttons[i])) {
                    buttons[i].setEnabled(enabled && isEnabled(i));
                }
            }
        }
    }

    @Override
    public void refresh() {
        // As JDT's, which cannot be called: it walks its own button array, never built here.
        updateEnableState();
        if (buttons != null) {
            for (int i = 0; i < buttons.length; i++) {
                if (isOkToUse(buttons[i])) {
                    buttons[i].setSelection(isSelected(i));
                }
            }
        }
    }

    /**
     * Registers a listener that is told of every change with this field.
     */
    public void setDialogFieldListener(IDialogFieldListener listener) {
        setDialogFieldListener(ListenerBridge.forward(this, listener));
    }
}
