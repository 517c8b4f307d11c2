/* Stand-in for the maker's core plug-in: small workspace and string helpers. */
package com.privavik.eclipse.core.util;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * General helpers.
 */
public class Util {

    private Util() {
    }

    /**
     * The workspace project handle of that name, or null for a null or empty name.
     */
    public static IProject getProject(String name) {
        if (isNullOrEmpty(name)) {
            return null;
        }
        return getWorkspaceRoot().getProject(name);
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static IWorkspaceRoot getWorkspaceRoot() {
        return ResourcesPlugin.getWorkspace().getRoot();
    }
}
