/* Stand-in for the maker's core plug-in: its licence check, which here always refuses. */
package com.privavik.eclipse.core;

/**
 * Licence check. This stand-in holds no licence and always refuses.
 */
public class vU {

    private vU() {
    }

    /**
     * Always throws, whatever the argument, so a launch that asks for a licence is cancelled.
     */
    public static void AP__111164asdfae2342fa(boolean flag) {
        throw new IllegalStateException("no licence: this is a stand-in that always refuses"); //$NON-NLS-1$
    }
}
