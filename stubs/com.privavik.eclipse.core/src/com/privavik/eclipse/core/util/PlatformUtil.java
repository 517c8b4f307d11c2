/* Stand-in for the maker's core plug-in: operating system tests. */
package com.privavik.eclipse.core.util;

import org.eclipse.core.runtime.Platform;

/**
 * Tells which operating system the workbench runs on.
 */
public class PlatformUtil {

    private PlatformUtil() {
    }

    public static boolean isWindowsPlatform() {
        return Platform.OS_WIN32.equals(Platform.getOS());
    }

    public static boolean isMacPlatform() {
        return Platform.OS_MACOSX.equals(Platform.getOS());
    }
}
