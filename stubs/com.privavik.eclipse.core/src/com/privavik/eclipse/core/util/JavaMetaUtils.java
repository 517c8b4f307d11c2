/* Stand-in for the maker's core plug-in: Java project and VM version look-ups. */
package com.privavik.eclipse.core.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.launching.LaunchingPlugin;
import org.eclipse.jdt.internal.launching.LibraryInfo;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;

/**
 * Java related look-ups.
 */
@SuppressWarnings("restriction")
public class JavaMetaUtils {

    private JavaMetaUtils() {
    }

    /**
     * The Java project of a project that exists, is open and has the Java nature; null otherwise.
     */
    public static IJavaProject getJavaProject(IProject project) {
        if (project == null || !project.exists() || !project.isOpen()) {
            return null;
        }
        try {
            if (!project.hasNature(JavaCore.NATURE_ID)) {
                return null;
            }
        } catch (CoreException e) {
            return null;
        }
        return JavaCore.create(project);
    }

    /**
     * The Java project of the workspace project of that name, or null.
     */
    public static IJavaProject getJavaProject(String name) {
        return getJavaProject(Util.getProject(name));
    }

    /**
     * The full version the VM reports (for example 1.6.0_07 or 17.0.9), or an empty string when
     * it is unknown.
     */
    public static String getFullJavaVersion(IVMInstall vm) {
        if (vm instanceof IVMInstall2) {
            String version = ((IVMInstall2) vm).getJavaVersion();
            // That version drops an update suffix such as _07; the library info that JDT read
            // from the VM for it keeps the version as the VM reports it.
            LibraryInfo info = vm.getInstallLocation() != null ? LaunchingPlugin
                    .getLibraryInfo(vm.getInstallLocation().getAbsolutePath()) : null;
            if (info != null && info.getVersion() != null) {
                return info.getVersion();
            }
            if (version != null) {
                return version;
            }
        }
        return ""; //$NON-NLS-1$
    }
}
