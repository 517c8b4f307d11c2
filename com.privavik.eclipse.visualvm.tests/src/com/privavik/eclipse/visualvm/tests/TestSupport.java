/*
 * Builds the workspace fixtures for the tests: Java projects with one Main class per package,
 * saved Java Application launch configurations, and JREs whose java program reports a chosen
 * version. A shared counter keeps generated configuration and JRE names unique within a run. Two
 * more helpers read private fields by reflection and pump the display until a condition holds.
 * waitFor needs to be called on the UI thread.
 */
package com.privavik.eclipse.visualvm.tests;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;
import org.eclipse.swt.widgets.Display;

/** Workspace projects, launch configurations and JREs made for the tests. */
final class TestSupport {

    /**
     * Shared by config and jre and never reset, so names never repeat within a run, e.g.
     * profiled1, profiled2, and JRE ids such as jre1.6.0_063.
     */
    private static int counter;

    /** A Java project with a src folder holding one class in each of the given packages. */
    static IJavaProject javaProject(String name, String... packages) throws CoreException {
        // Uses only the Java nature. The plug-in test passes the PDE nature too through the other
        // overload.
        return javaProject(name, new String[] { JavaCore.NATURE_ID }, packages);
    }

    static IJavaProject javaProject(String name, String[] natures, String... packages) throws CoreException {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
        // A project with the same name from an earlier test is deleted with its content, so each
        // test starts empty.
        if (project.exists()) {
            project.delete(true, true, null);
        }
        project.create(null);
        project.open(null);
        // Natures are changed on the description, which only takes effect once setDescription
        // writes it back.
        IProjectDescription description = project.getDescription();
        description.setNatureIds(natures);
        project.setDescription(description, null);
        IFolder src = project.getFolder("src");
        src.create(true, true, null);
        IJavaProject javaProject = JavaCore.create(project);
        // The classpath is the src folder plus the default JRE container, with bin as the output
        // folder.
        javaProject.setRawClasspath(new IClasspathEntry[] { JavaCore.newSourceEntry(src.getFullPath()),
                JavaRuntime.getDefaultJREContainerEntry() }, project.getFolder("bin").getFullPath(), null);
        for (String pkg : packages) {
            IFolder folder = src;
            // Each package name is split at its dots into nested folders, creating only the
            // missing ones, so "a" and "a.b" share folder a.
            for (String segment : pkg.split("\\.")) {
                folder = folder.getFolder(segment);
                if (!folder.exists()) {
                    folder.create(true, true, null);
                }
            }
            // Every package gets a class Main with a main method, so "a.Main" exists whenever
            // package a is given.
            String source = "package " + pkg + "; public class Main { public static void main(String[] a) {} }";
            folder.getFile("Main.java").create(new java.io.ByteArrayInputStream(source.getBytes()), true, null);
        }
        return javaProject;
    }

    /** A Java Application launch configuration of the project, saved, with a new name. */
    static ILaunchConfigurationWorkingCopy config(IJavaProject project) throws CoreException {
        // The name comes from the counter, e.g. the third call gives "profiled3".
        ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
                .getLaunchConfigurationType(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION)
                .newInstance(null, "profiled" + (++counter));
        // Without a project, neither the project nor the main type is set. With one, the main type
        // is always "a.Main", whatever packages the project has.
        if (project != null) {
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project.getElementName());
            wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "a.Main");
        }
        // Saving first puts the configuration on disk. The returned working copy belongs to the
        // saved configuration, so later doSave calls update it.
        return wc.doSave().getWorkingCopy();
    }

    /** A JRE registered under a fake install whose java reports the given version. */
    static IVMInstall jre(String version) throws Exception {
        // The install is a temporary directory holding only bin/java, a shell script that prints
        // the given version followed by fixed fields. It needs a POSIX shell.
        File home = Files.createTempDirectory("jre").toFile();
        File java = new File(home, "bin/java");
        java.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(java)) {
            writer.write("#!/bin/sh\necho '" + version + "|lib|lib|lib'\n");
        }
        java.setExecutable(true);
        IVMInstallType type = JavaRuntime.getDefaultVMInstall().getVMInstallType();
        // The id joins the version and the counter, so two JREs of the same version get different
        // ids. The name equals the id.
        VMStandin standin = new VMStandin(type, "jre" + version + (++counter));
        standin.setName(standin.getId());
        standin.setInstallLocation(home);
        // convertToRealVM registers the install under the default VM's install type and returns
        // the real install.
        return standin.convertToRealVM();
    }

    static Object field(Object owner, String name) throws Exception {
        // Only fields declared by the object's own class are found. A field inherited from a
        // superclass gives NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs the events of the display until the condition holds or ten seconds have passed. */
    static void waitFor(java.util.function.BooleanSupplier condition) {
        // waitFor does not fail on timeout. It just returns and leaves the check to the caller's
        // assertions.
        long end = System.currentTimeMillis() + 10000;
        Display display = Display.getCurrent();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // When no event is waiting, sleep blocks until one arrives, so the loop does not spin.
            // The time limit is checked after each wake-up.
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    private TestSupport() {
    }
}
