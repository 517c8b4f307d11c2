/*
 * Launches a Java application with VisualVM profiling by extending the standard JDT Java launch
 * delegate. preLaunchCheck runs first: it makes a guard call, updates a settings file and then
 * requires the JDT checks plus the ProfileUtil and registry checks to pass. getVMArguments passes
 * the default VM arguments through ProfileUtil, and getVMRunner starts VisualVM before returning a
 * runner.
 */
package com.privavik.eclipse.visualvm.launch;

import com.privavik.eclipse.core.vU;
import com.privavik.eclipse.profiler.ProfilerLaunchRegistry;
import com.privavik.eclipse.visualvm.ProfileUtil;
import com.privavik.eclipse.visualvm.VisualVMCore;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

public class ProfileJavaApplicationDelegate extends JavaLaunchDelegate {

    public String getVMArguments(ILaunchConfiguration configuration) throws CoreException {
        // The arguments JDT computed are handed to ProfileUtil together with the configuration,
        // and its result replaces them.
        return ProfileUtil.getVMArguments(super.getVMArguments(configuration), configuration);
    }

    /**
     * VisualVM is started before the runner is handed out. If it cannot start, the error is logged
     * and the launch is aborted with it.
     */
    public IVMRunner getVMRunner(ILaunchConfiguration configuration, String mode) throws CoreException {
        try {
            ProfileUtil.launchVisualVM();
        } catch (IOException ex) {
            VisualVMCore.getDefault().log("Error launching VisualVM for MyEclipse", ex);
            abort(ex.getMessage(), ex, IJavaLaunchConfigurationConstants.ERR_INTERNAL_ERROR);
        }
        // The requested mode is ignored, so the runner is always obtained for run mode.
        return super.getVMRunner(configuration, ILaunchManager.RUN_MODE);
    }

    public boolean preLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor) throws CoreException {

        try {
            // Any Throwable from this call, including errors, makes the check return false before
            // the settings file is touched.
            vU.AP__111164asdfae2342fa(true);
        } catch (Throwable t) {
            return false;
        }

        // This runs before any of the checks below, so it happens even when they later fail.
        ProfileUtil.manageSettingsFile(configuration, -1);
        // The conditions short-circuit from left to right, so each later check runs only when
        // every earlier one returned true.
        return super.preLaunchCheck(configuration, mode, monitor) && ProfileUtil.canLaunchVisualVM()
                && ProfileUtil.showJava6ErrorIfRequired(configuration)
                && ProfilerLaunchRegistry.profilerAvailable();
    }
    
}
