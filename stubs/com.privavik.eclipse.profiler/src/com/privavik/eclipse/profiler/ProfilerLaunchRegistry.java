/* Stand-in for the maker's profiler plug-in: tells whether a profiling session is still running. */
package com.privavik.eclipse.profiler;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;

/**
 * Keeps to one profiling session at a time.
 */
public class ProfilerLaunchRegistry {

    private ProfilerLaunchRegistry() {
    }

    /**
     * True unless a launch in profile mode still has a process that has not terminated. A launch
     * being started has no process yet, so it does not count against itself.
     */
    public static boolean profilerAvailable() {
        ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
        for (ILaunch launch : launches) {
            if (!ILaunchManager.PROFILE_MODE.equals(launch.getLaunchMode())) {
                continue;
            }
            for (IProcess process : launch.getProcesses()) {
                if (!process.isTerminated()) {
                    return false;
                }
            }
        }
        return true;
    }
}
