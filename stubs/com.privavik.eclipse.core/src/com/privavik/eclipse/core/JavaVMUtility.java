/* Stand-in for the maker's core plug-in: JDK detection for a JDT VM install. */
package com.privavik.eclipse.core;

import java.io.File;

import org.eclipse.jdt.launching.IVMInstall;

/**
 * Helpers about installed Java VMs.
 */
public class JavaVMUtility {

    private JavaVMUtility() {
    }

    /**
     * True when the install location holds a compiler (bin/javac or bin/javac.exe) or
     * lib/tools.jar, that is when the VM is a JDK rather than a plain JRE.
     */
    public static boolean isJDK(IVMInstall vm) {
        File home = vm == null ? null : vm.getInstallLocation();
        if (home == null) {
            return false;
        }
        return new File(home, "bin/javac").isFile() //$NON-NLS-1$
                || new File(home, "bin/javac.exe").isFile() //$NON-NLS-1$
                || new File(home, "lib/tools.jar").isFile(); //$NON-NLS-1$
    }
}
