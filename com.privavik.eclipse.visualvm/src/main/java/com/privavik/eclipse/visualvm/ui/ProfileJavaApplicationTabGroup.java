/*
 * Builds the tab set for the profiling launch dialog, mixing the standard JDT and debug tabs with
 * two VisualVM tabs. createTabs must run before performApply, because it creates the profile tab
 * that performApply later asks to save its properties.
 */
package com.privavik.eclipse.visualvm.ui;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.CommonTab;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.sourcelookup.SourceLookupTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaArgumentsTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaClasspathTab;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaMainTab;

public class ProfileJavaApplicationTabGroup extends AbstractLaunchConfigurationTabGroup {

    /**
     * Assigned only in createTabs, so it stays null until the tabs exist.
     */
    private VisualVMProfileTab profileTab;

    public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
        profileTab = new VisualVMProfileTab();
        setTabs(new AbstractLaunchConfigurationTab[] { new JavaMainTab(),
                new JavaArgumentsTab(), profileTab, new JavaClasspathTab(),
                new VisualVMJRETab(), new SourceLookupTab(),
                new CommonTab() });
    }

    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        super.performApply(configuration);
        // This runs after super.performApply, so the profiler properties are saved after every tab
        // has written into the working copy.
        profileTab.saveProfilerProperties();
    }
}
