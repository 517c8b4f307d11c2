/*
 * Helpers that connect Eclipse launch configurations to a profiler. They find the project and JVM
 * behind a configuration, keep a per-configuration XML settings file, and start the bundled
 * VisualVM executable. Each setting is read through getProfileSetting and written through
 * setProfileSetting, which pick the Properties object or the configuration's attributes by the
 * toConfiguration flag. loadDefaults chains the per-setting getters, and each of those fills in a
 * default and writes it back. Default package lists come from a project's source packages,
 * collapsed to their top-most members. canLaunchVisualVM fills the shared static JDK home that
 * launchVisualVM passes on, so it must run and succeed first.
 */
package com.privavik.eclipse.visualvm;

import com.privavik.eclipse.core.JavaVMUtility;
import com.privavik.eclipse.core.ui.util.PlatformSWTUtil;
import com.privavik.eclipse.core.util.JavaMetaUtils;
import com.privavik.eclipse.core.util.PlatformUtil;
import com.privavik.eclipse.core.util.Util;
import com.privavik.eclipse.visualvm.ui.ProfileModeSelectionDialog;
import com.privavik.eclipse.visualvm.ui.VisualVMProfileTab;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.core.JarPackageFragmentRoot;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstall2;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.pde.core.plugin.IPluginBase;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.eclipse.pde.internal.core.bundle.BundlePluginModelBase;
import org.eclipse.pde.internal.launching.launcher.LaunchPluginValidator;
import org.eclipse.swt.SWT;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * This util class houses miscellaneous utility functions that are used to set
 * properties, launch Visual VM etc.
 * 
 */
@SuppressWarnings("restriction")
public class ProfileUtil {

    /**
     * Sorts package names lexicographically and carries a flag that getProjectPackages sets on a
     * package whose ancestor package is also present. equals and compareTo use only the name, so a
     * TreeSet keeps one holder per package name, even when the same package appears in several
     * source folders.
     */
    static class PackageFragmentHolder implements Comparable<PackageFragmentHolder> {
        private String name;
        /**
         * Starts false and is set only in getProjectPackages, which reads it back to skip nested
         * packages.
         */
        private boolean hasAncestor;

        public PackageFragmentHolder(String name) {
            this.name = name;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }

            if (!(obj instanceof PackageFragmentHolder)) {
                return false;
            }

            return this.name.equals(((PackageFragmentHolder) obj).name);
        }

        public int compareTo(PackageFragmentHolder other) {
            return this.name.compareTo(other.name);
        }
    }

    /**
     * Workspace-relative form of the two-level folder that getProfileFolder creates inside a
     * project.
     */
    public static final String PROFILE_LOC = "/.myeclipse/profiler/"; //$NON-NLS-1$
    public static final Version JAVA6 = new Version(1, 6, 0);
    /**
     * The "07" becomes an OSGi qualifier, which Version compares as a string after the numeric
     * parts. testJava6JRE rewrites a version such as "1.6.0_07" into this shape before it
     * compares.
     */
    private static final Version JAVA6_07 = new Version(1, 6, 0, "07"); //$NON-NLS-1$

    private static final String ME_SERVER_PROJECT = "runonserver.project"; //$NON-NLS-1$
    private static final String ME_SERVER_LAUNCH_TYPE_ID = "com.privavik.eclipse.ast.deploy.core.runonserver"; //$NON-NLS-1$
    /**
     * Cached executable path, resolved by launchVisualVM on its first call and reused afterwards.
     */
    private static String VISUALVM_PATH;
    /**
     * JDK home passed to the launched profiler. canLaunchVisualVM sets it, and resets it to null
     * when no JDK is configured.
     */
    private static String VISUALVM_JDK_HOME;

    /**
     * Creates the parent folder before the child, because an IFolder can only be created when its
     * parent exists. Both folders are created with force and local set to true.
     */
    private static IFolder getProfileFolder(IProject project)
            throws CoreException {
        IFolder folder = project.getFolder(".myeclipse"); //$NON-NLS-1$
        if (!folder.exists()) {
            folder.create(true, true, null);
        }

        folder = folder.getFolder("profiler"); //$NON-NLS-1$
        if (!folder.exists()) {
            folder.create(true, true, null);
        }

        return folder;
    }

    /**
     * Returns the settings file corresponding to a launch configuration
     * 
     * @param project
     * @param configName
     * @return settings file, or null if the settings folder could not be
     *         created
     */
    public static File getProfileSettingsFile(IProject project, String configName) {
        try {
            if (project != null) {
                IFolder folder = getProfileFolder(project);
                // The name is trimmed first, so a configuration named "Run 1 " maps to "Run
                // 1.xml".
                IFile file = folder.getFile(configName.trim() + ".xml"); //$NON-NLS-1$

                return file.getLocation().toFile();
            } else {
                // With no project the file lives in this plug-in's state location, so
                // configurations without a project share one folder and are told apart only by
                // name.
                return VisualVMCore.getDefault().getStateLocation()
                        .append(configName.trim() + ".xml") //$NON-NLS-1$
                        .toFile();
            }
        } catch (CoreException ex) {
            VisualVMCore
                    .getDefault()
                    .log("Could not create profile settings folder", //$NON-NLS-1$
                            ex);
        }
        // Reached only when creating the folder threw a CoreException.
        return null;
    }

    public static String getProfileSettingsFilePath(File file) {
        // Turns Windows separators into forward slashes so the path can go inside a -D argument.
        // For example, C:\ws\p\x.xml becomes C:/ws/p/x.xml.
        return file.getPath().replace('\\', '/');
    }

    /**
     * Returns the IProject from the specified Launch Configuration.
     * 
     */
    public static IProject getProject(ILaunchConfiguration configuration) {
        try {
            // Java application and applet configurations use the standard project-name attribute,
            // and the server launch type uses its own attribute. Any other type except the Eclipse
            // application type leaves the name null when it reaches Util.getProject.
            String typeId = configuration.getType().getIdentifier();
            String projectName = null;
            if (IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION
                    .equals(typeId)
                    || IJavaLaunchConfigurationConstants.ID_JAVA_APPLET
                            .equals(typeId)) {
                projectName = configuration.getAttribute(
                        IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
                        ""); //$NON-NLS-1$
            } else if (ProfileUtil.ME_SERVER_LAUNCH_TYPE_ID.equals(typeId)) {
                projectName = configuration.getAttribute(
                        ProfileUtil.ME_SERVER_PROJECT, ""); //$NON-NLS-1$
            } else if ("org.eclipse.pde.ui.RuntimeWorkbench".equals(typeId)) { //$NON-NLS-1$
                // Eclipse application launches have no single project, so callers get null and
                // fall back to the state-location settings file.
                return null;
            }
            return Util.getProject(projectName);
        } catch (CoreException e) {
            // ignore
        }
        return null;
    }

    public static String getTrackInterval(Properties properties,
            ILaunchConfiguration configuration, boolean toConfiguration) {
        // Reads the value from the source chosen by toConfiguration, defaults to "10" when it is
        // absent, and writes it back so the target always holds an explicit value.
        String value = getProfileSetting("ProfilerMemorySettings_track_every", //$NON-NLS-1$
                properties, configuration, toConfiguration);
        if (value == null) {
            value = "10"; //$NON-NLS-1$
        }
        // write out the default if required.
        setProfileSetting("ProfilerMemorySettings_track_every", value, //$NON-NLS-1$
                properties, configuration, toConfiguration);
        return value;
    }

    /**
     * Returns the state of the enable/disable trace, and writes the default
     * value if required.
     * 
     */
    public static boolean enableTrace(Properties properties,
            ILaunchConfiguration configuration, boolean toConfiguration) {
        String value = getProfileSetting("ProfilerMemorySettings_stacktraces", //$NON-NLS-1$
                properties, configuration, toConfiguration);
        // A missing or non-numeric value becomes -1, and only an explicit 0 disables traces. For
        // example, "abc" is rewritten as "-1" and returns true.
        int limit = getIntValue(value, -1);
        // Writes the default value if required.
        setProfileSetting("ProfilerMemorySettings_stacktraces", //$NON-NLS-1$
                Integer.toString(limit), properties, configuration,
                toConfiguration);
        if (limit != 0) {
            return true;
        }
        return false;
    }

    /**
     * Returns the state of the enable/disable Profile GC, and writes the
     * default value if required.
     * 
     */
    public static boolean profileGC(Properties properties,
            ILaunchConfiguration configuration, boolean toConfiguration) {
        String value = getProfileSetting("ProfilerMemorySettings_mode", //$NON-NLS-1$
                properties, configuration, toConfiguration);
        // The result is true only when the stored value is 4, which is also the default. A stored
        // "2" returns false and is written back unchanged.
        int setting = getIntValue(value, 4);
        // write out the defaults if any.
        setProfileSetting("ProfilerMemorySettings_mode", //$NON-NLS-1$
                Integer.toString(setting), properties, configuration,
                toConfiguration);
        if (setting == 4) {
            return true;
        }
        return false;
    }

    /**
     * Returns the root classes that will be profiled.
     * 
     */
    public static String getRootClasses(Properties properties,
            ILaunchConfiguration configuration, boolean toConfiguration) {
        String rootClasses = getProfileSetting(
                "ProfilerCPUSettings_root_classes", properties, configuration, //$NON-NLS-1$
                toConfiguration);
        if (rootClasses == null) {
            // The default is the project's top-level source packages in root-class form, for
            // example "com.a.**\n" for each one. When no Java project can be resolved, the default
            // is an empty string.
            StringBuilder classes = getProjectPackages(configuration, true,
                    null);
            rootClasses = (classes != null ? classes.toString() : ""); //$NON-NLS-1$
        }
        setProfileSetting("ProfilerCPUSettings_root_classes", rootClasses, //$NON-NLS-1$
                properties, configuration, toConfiguration);
        return rootClasses;
    }

    /**
     * Sets the source packages for the specified plugin selection.
     * 
     * @param pluginList
     * @param configuration
     */
    public static void setPluginRootClasses(Object[] pluginList,
            ILaunchConfiguration configuration) {
        StringBuilder methods = new StringBuilder();
        for (int i = 0; i < pluginList.length; i++) {
            // Every element is cast to BundlePluginModelBase, so callers must pass only such
            // models.
            BundlePluginModelBase plugin = (BundlePluginModelBase) pluginList[i];
            IProject project = plugin.getUnderlyingResource().getProject();
            // Passing the plug-in's own project makes getProjectPackages ignore the
            // configuration's project.
            StringBuilder packages = getProjectPackages(configuration, true,
                    project);
            // Appends the package lists of every selected Java plug-in project; each entry already
            // ends in a newline, so the lists simply concatenate.
            if (packages != null) {
                // Each entry already ends in a newline, so the lists from several plug-ins join
                // without a separator.
                methods.append(packages);
            }
        }
        String rootClasses = methods.toString();
        ILaunchConfigurationWorkingCopy wc = VisualVMProfileTab
                .getWorkingCopy(configuration);
        // The attribute is saved at once through the working copy and does not wait for the launch
        // tab.
        wc.setAttribute("ProfilerCPUSettings_root_classes", rootClasses); //$NON-NLS-1$
        try {
            wc.doSave();
        } catch (CoreException ex) {
            VisualVMCore.getDefault().log(
                    "Error saving plugin root methods", //$NON-NLS-1$
                    ex);
        }

        // Now set the property to a properties file if one exists.
        File settingsFile = getProfileSettingsFile(null, configuration.getName());
        if (settingsFile != null && settingsFile.exists()) {
            Properties properties = VisualVMProfileTab
                    .loadProperties(settingsFile);
            properties
                    .put("ProfilerCPUSettings_root_classes", rootClasses); //$NON-NLS-1$
            VisualVMProfileTab.storeProperties(properties, settingsFile);
        }
    }

    /**
     * Returns the state of the enable/disable Profile Runnables, and writes the
     * default if required.
     * 
     */
    public static boolean getProfileRunnables(Properties properties,
            ILaunchConfiguration configuration, boolean toConfiguration) {
        String value = getProfileSetting(
                "ProfilerCPUSettings_profile_runnables", properties,
                configuration, toConfiguration);
        // A missing value defaults to "true". Boolean.parseBoolean then treats any text other than
        // a case-insensitive "true" as false.
        if (value == null) {
            value = "true"; //$NON-NLS-1$
        }
        // write out the defaults if required
        setProfileSetting("ProfilerCPUSettings_profile_runnables", value, //$NON-NLS-1$
                properties, configuration, toConfiguration);
        return Boolean.parseBoolean(value);
    }

    /**
     * Populates the specified list with the source package fragments of the
     * specified project, optionally hiding the package tree hierarchy.
     * 
     */
    public static void populateSourcePkgList(Collection list,
            IJavaProject project, boolean useHolder) {
        try {
            IPackageFragmentRoot[] roots = project.getPackageFragmentRoots();
            for (int i = 0; i < roots.length; i++) {
                IPackageFragmentRoot packageFragmentRoot = roots[i];
                // Package roots from jars are skipped, so only packages from the project's own
                // source folders are collected.
                if (packageFragmentRoot instanceof JarPackageFragmentRoot) {
                    // dont profile classes from jars
                    continue;
                }
                IJavaElement[] packages = packageFragmentRoot.getChildren();
                for (int j = 0; j < packages.length; j++) {
                    IPackageFragment fragment = (IPackageFragment) packages[j];
                    // In holder mode the default package and packages without children are left
                    // out. In raw mode every fragment is added, including those.
                    if (useHolder) {
                        if (!fragment.isDefaultPackage()
                                && fragment.getChildren().length > 0) {
                            list.add(new PackageFragmentHolder(fragment
                                    .getElementName()));
                        }
                    } else {
                        list.add(fragment);
                    }
                }
            }
        } catch (JavaModelException e) {
            VisualVMCore
                    .getDefault()
                    .log("Could not get a list of source package fragments", //$NON-NLS-1$
                            e);
        }
    }

    /**
     * Returns the list packages that will be profiled.
     * 
     */
    private static StringBuilder getProjectPackages(
            ILaunchConfiguration configuration, boolean rootClassMode,
            IProject pluginProject) {
        // A given plug-in project takes precedence over the project resolved from the
        // configuration.
        IJavaProject project = (pluginProject == null ? JavaMetaUtils
                .getJavaProject(getProject(configuration)) : JavaMetaUtils
                .getJavaProject(pluginProject));
        if (project == null) {
            return null;
        }

        // Sorting by name places a package's descendants after it. The marking loop below relies
        // on this order and stops at the first name that is not a descendant.
        TreeSet<PackageFragmentHolder> fragmentSet = new TreeSet<PackageFragmentHolder>();
        ProfileUtil.populateSourcePkgList(fragmentSet, project, true);
        Iterator<PackageFragmentHolder> iterator = fragmentSet.iterator();
        while (iterator.hasNext()) {
            PackageFragmentHolder holder = iterator.next();
            // A package already marked as nested was covered by its ancestor, so its descendants
            // need no separate pass.
            if (holder.hasAncestor) {
                continue;
            }

            // Builds the names strictly after holder as a separate copy. The holder objects are
            // shared with fragmentSet, so flags set here are seen by the outer loop and by the
            // output loop.
            TreeSet<PackageFragmentHolder> greater = new TreeSet<PackageFragmentHolder>();
            greater.addAll(fragmentSet);
            greater.removeAll(fragmentSet.headSet(holder));
            greater.remove(holder);

            Iterator<PackageFragmentHolder> iterator2 = greater.iterator();
            while (iterator2.hasNext()) {
                PackageFragmentHolder holder2 = iterator2.next();
                // Adding the dot keeps siblings out: "com.ab" does not start with "com.a.".
                // Example: in {com.a, com.a.b, com.a.b.c, com.b}, com.a marks com.a.b and
                // com.a.b.c, then stops at com.b.
                if (!holder2.name.startsWith(holder.name + ".")) { //$NON-NLS-1$
                    break;
                }

                holder2.hasAncestor = true;
            }
        }

        StringBuilder builder = new StringBuilder();

        iterator = fragmentSet.iterator();

        while (iterator.hasNext()) {
            PackageFragmentHolder holder = iterator.next();
            if (holder.hasAncestor) {
                continue;
            } else {
                builder.append(holder.name);
                // With the example above, root-class mode gives "com.a.**\ncom.b.**\n" and filter
                // mode gives "com.a.*,\ncom.b.*,\n".
                builder.append(rootClassMode ? ".**\n" : ".*,\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }

        }

        return builder;
    }

    /**
     * Returns the packages & packages filter type that will be profiled.
     * 
     */
    public static void getPackageFilter(Properties properties,
            ILaunchConfiguration configuration, boolean toConfiguration) {
        String value = getProfileSetting("ProfilerCPUSettings_filter_value", //$NON-NLS-1$
                properties, configuration, toConfiguration);
        if (value == null) {
            StringBuilder builder = getProjectPackages(configuration,
                    false, null);
            int filterType;
            // With no project or no source packages, filter type 1 is stored with a fixed list of
            // JDK packages. On Mac the Apple-specific packages are added to that list.
            if (builder == null || builder.length() == 0) {
                filterType = 1;
                value = "java.*, javax.*, sun.*, sunw.*, com.sun.*"; //$NON-NLS-1$
                if (PlatformUtil.isMacPlatform()) {
                    value = value + ", com.apple.*, apple.awt.*"; //$NON-NLS-1$
                }

            } else {
                filterType = 2;
                // Drops the trailing ",\n" of the last entry, so "com.a.*,\ncom.b.*,\n" becomes
                // "com.a.*,\ncom.b.*".
                value = builder.substring(0, builder.length() - 2);
            }

            setProfileSetting("ProfilerCPUSettings_filter_type", //$NON-NLS-1$
                    Integer.toString(filterType), properties,
                    configuration, toConfiguration);

        } else {
            // When a filter value already exists, its stored type is kept, or 1 if the type is
            // missing or not a number. The type is written back in either case.
            String filterType = getProfileSetting(
                    "ProfilerCPUSettings_filter_type", properties, //$NON-NLS-1$
                    configuration, toConfiguration);
            int setting = getIntValue(filterType, 1);
            setProfileSetting("ProfilerCPUSettings_filter_type", //$NON-NLS-1$
                    Integer.toString(setting), properties, configuration,
                    toConfiguration);
        }
        setProfileSetting("ProfilerCPUSettings_filter_value", value, //$NON-NLS-1$
                properties, configuration, toConfiguration);
    }

    /**
     * Initializes the default value for the attributes of the specified launch
     * configuration
     */
    public static void loadDefaults(Properties properties,
            ILaunchConfiguration configuration, boolean toConfiguration) {
        // With toConfiguration false, each getter reads the configuration and writes into
        // properties. This copies the configuration's values, or defaults where it has none, into
        // a new settings file.
        getRootClasses(properties, configuration, toConfiguration);
        getProfileRunnables(properties, configuration, toConfiguration);
        getPackageFilter(properties, configuration, toConfiguration);
        profileGC(properties, configuration, toConfiguration);
        enableTrace(properties, configuration, toConfiguration);
        getTrackInterval(properties, configuration, toConfiguration);
        // These two flags are always written as "true" and replace whatever value the target held.
        setProfileSetting(
                "profiler.settings.istrument.getter.setter.methods", "true", //$NON-NLS-1$ //$NON-NLS-2$
                properties, configuration, toConfiguration);
        setProfileSetting("profiler.settings.instrument.empty.methods", //$NON-NLS-1$
                "true", properties, configuration, toConfiguration); //$NON-NLS-1$ 
    }

    /**
     * Returns the integer value of the specified string, or default value if
     * none.
     */
    private static int getIntValue(String value, int defaultValue) {
        // Integer.parseInt throws NumberFormatException for null, empty or padded text, so " 5"
        // and null both yield defaultValue.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            // ignore
        }
        return defaultValue;
    }

    public static String getProfileSetting(String settingName,
            Properties properties, ILaunchConfiguration configuration,
            boolean toConfiguration) {
        String value = null;
        // The properties are consulted only when toConfiguration is true. Otherwise, or when the
        // property is missing, the configuration attribute is used.
        if (toConfiguration) {
            value = (properties != null ? properties
                    .getProperty(settingName) : null);
        }
        // if there is no properties file around, or it doesn't specify the
        // setting, then get it from the configuration.
        if (value == null) {
            value = getConfigurationValue(settingName, configuration);
        }
        return value;
    }

    public static void setProfileSetting(String settingName, String value,
            Properties properties, ILaunchConfiguration configuration,
            boolean toConfiguration) {
        if (toConfiguration) {
            // A configuration that is not a working copy receives nothing. When toConfiguration is
            // false, properties must be non-null.
            if (configuration instanceof ILaunchConfigurationWorkingCopy) {
                ((ILaunchConfigurationWorkingCopy) configuration)
                        .setAttribute(settingName, value);
            }
        } else {
            properties.setProperty(settingName, value);
        }
    }

    private static String getConfigurationValue(String attributeName,
            ILaunchConfiguration configuration) {
        String value = null;
        try {
            // A CoreException leaves the value null, which callers treat the same as a missing
            // setting.
            value = configuration.getAttribute(attributeName, ""); //$NON-NLS-1$
        } catch (CoreException e) {
            // ignore
        }
        // An empty attribute counts as missing, so callers apply their defaults to it.
        if (Util.isNullOrEmpty(value)) {
            value = null;
        }
        return value;
    }

    public static int checkProfilingMode(ILaunchConfiguration config) {
        // -1 means that no new mode should be recorded. manageSettingsFile checks for this value.
        if (config == null) {
            return -1;
        }

        boolean persistMode = false;
        int currentMode = 0;
        try {
            persistMode = config.getAttribute(
                    "myeclipse.persist.profiling.mode", false); //$NON-NLS-1$
            String mode = config.getAttribute(
                    "myeclipse.profiling.mode", "0"); //$NON-NLS-1$ //$NON-NLS-2$
            // A non-numeric stored mode leaves currentMode at 0. persistMode keeps the value read
            // just before.
            currentMode = Integer.parseInt(mode);
        } catch (CoreException ex) {
            // ignore
        } catch (NumberFormatException e) {
            // ignore
        }

        int rVal = -1;

        // maintain the current mode if the 'persist' checkbox is selected.
        if (!persistMode) {
            // The dialog is shown only while the persist flag is off. Once it is set, the method
            // returns -1 without prompting.
            ProfileModeSelectionDialog dialog = new ProfileModeSelectionDialog(
                    currentMode);
            int mode = dialog.open();

            // Saves only when a mode was chosen (closing the dialog gives SWT.DEFAULT) and something
            // changed, which avoids rewriting the configuration on every launch.
            if (mode != SWT.DEFAULT && (dialog.persistMode() || mode != currentMode)) {
                // modify the configuration directly through a working copy.
                ILaunchConfigurationWorkingCopy wc = VisualVMProfileTab
                        .getWorkingCopy(config);
                // The persist flag is only ever switched on here, never back off.
                if (dialog.persistMode()) {
                    wc.setAttribute("myeclipse.persist.profiling.mode", //$NON-NLS-1$
                            true);
                }
                if (mode != currentMode) {
                    wc.setAttribute("myeclipse.profiling.mode", //$NON-NLS-1$
                            Integer.toString(mode));
                    // Only a changed mode is returned. For example, with current mode 0 and a pick
                    // of 2, the attribute becomes "2" and 2 is returned. Re-picking 0 with persist
                    // checked saves the flag but returns -1.
                    rVal = mode;
                }
                try {
                    wc.doSave();
                } catch (CoreException ex) {
                    VisualVMCore
                            .getDefault()
                            .log("Could not save profiler settings", //$NON-NLS-1$
                                    ex);
                }
            }
        }
        return rVal;
    }

    /**
     * Creates the settings file with default values if it does not exist, and
     * records the profiling mode if one is specified.
     * 
     */
    public static void manageSettingsFile(ILaunchConfiguration config,
            int pMode) {
        if (config == null) {
            return;
        }

        IProject project = getProject(config);
        // Configurations without a project continue only for Eclipse application launches, which
        // use the state-location file.
        if (project == null && !isEclipseLaunchConfig(config)) {
            return;
        }

        File settingsFile = getProfileSettingsFile(project, config.getName());
        if (settingsFile == null) {
            return;
        }
        // An existing file needs no work unless a new mode must be recorded.
        if (settingsFile.exists() && pMode == -1) {
            return;
        }
        Properties properties;

        if (settingsFile.exists()) {
            properties = VisualVMProfileTab.loadProperties(settingsFile);
        } else {
            properties = new Properties();
            // A new file is seeded from the configuration's attributes and the defaults, because
            // toConfiguration is false here.
            loadDefaults(properties, config, false);
        }
        if (pMode != -1) {
            properties.setProperty("myeclipse.profiling.mode", Integer //$NON-NLS-1$
                    .toString(pMode));
        }
        VisualVMProfileTab.storeProperties(properties, settingsFile);

    }

    /**
     * Returns the VM arguments. This assumes that the properties don't need
     * validating and that the project is valid.
     * 
     */
    public static String getVMArguments(String args,
            ILaunchConfiguration configuration) {
        StringBuilder builder = new StringBuilder(args);
        // Only configurations with a project are handled. The quoted settings path is appended, so
        // "-Xmx512m" gains a -D argument whose value is the quoted path of the project's settings
        // XML.
        IProject project = getProject(configuration);
        // eclipse launch configurations have no project and are not handled
        // here.
        if (project != null) {
            File settingsFile = getProfileSettingsFile(project,
                    configuration.getName());
            if (settingsFile != null) {
                builder.append(" -Dmeprofiler.settings=\""); //$NON-NLS-1$
                builder.append(getProfileSettingsFilePath(settingsFile));
                builder.append("\""); //$NON-NLS-1$
            }
        }

        return builder.toString();
    }

    /**
     * Adds the property to the end of the specified vm arguments. Quotes the
     * value when running on Windows.
     */
    public static String[] getVMArguments(String[] args,
            ILaunchConfiguration configuration) {
        // Always uses the state-location file, because this form serves launches without a
        // project.
        File settingsFile = getProfileSettingsFile(null, configuration.getName());
        if (settingsFile != null) {
            // Copies into a new array one slot longer, so the caller's array is left unchanged.
            String[] newArgs = new String[args.length + 1];
            System.arraycopy(args, 0, newArgs, 0, args.length);

            if (PlatformUtil.isWindowsPlatform()) {
                // On Windows the whole argument, including the -D, is wrapped in quotes.
                newArgs[args.length] = "\"-Dmeprofiler.settings=" + getProfileSettingsFilePath(settingsFile) + "\""; //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                newArgs[args.length] = "-Dmeprofiler.settings=" + getProfileSettingsFilePath(settingsFile); //$NON-NLS-1$
            }
            args = newArgs;
        }
        return args;
    }

    /**
     * Returns the IVMInstall of the specified configuration.
     * 
     */
    public static IVMInstall getVMInstall(ILaunchConfiguration configuration)
            throws CoreException {
        IVMInstall vm = null;
        String typeId = configuration.getType().getIdentifier();
        // Only Java application, applet and Eclipse application configurations resolve a VM. Every
        // other type returns null.
        if (!IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION
                .equals(typeId)
                && !IJavaLaunchConfigurationConstants.ID_JAVA_APPLET
                        .equals(typeId)
                && !"org.eclipse.pde.ui.RuntimeWorkbench".equals(typeId)) { //$NON-NLS-1$
            return null;
        }

        // An explicit JRE container path on the configuration takes precedence over the project
        // and the workspace defaults.
        String path = configuration
                .getAttribute(
                        IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH,
                        (String) null);
        if (path == null) {
            // Java application and applet configurations fall back to the project's VM, and give
            // null when the project cannot be resolved. Eclipse application launches use the
            // workspace default VM.
            if (!"org.eclipse.pde.ui.RuntimeWorkbench".equals(typeId)) { //$NON-NLS-1$
                String projectName = configuration
                        .getAttribute(
                                IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME,
                                ""); //$NON-NLS-1$
                IJavaProject jProject = JavaMetaUtils
                        .getJavaProject(projectName);
                if (jProject != null) {
                    vm = JavaRuntime.getVMInstall(jProject);
                }
            } else {
                vm = JavaRuntime.getDefaultVMInstall();
            }
        } else {
            vm = JavaRuntime.getVMInstall(new Path(path));
        }
        return vm;
    }

    public static boolean isEclipseLaunchConfig(ILaunchConfiguration config) {
        try {
            // Returns false instead of failing when the launch type cannot be read.
            return "org.eclipse.pde.ui.RuntimeWorkbench".equals(config.getType().getIdentifier()); //$NON-NLS-1$
        } catch (CoreException e) {
            // ignore
        }
        return false;
    }

    public static Set getSelectedWorkspacePlugins(
            ILaunchConfiguration configuration) throws CoreException {
        boolean usedefault = configuration.getAttribute(
                "default", true); //$NON-NLS-1$
        boolean usefeatures = configuration.getAttribute(
                "usefeatures", false); //$NON-NLS-1$
        IPluginModelBase[] models = PluginRegistry.getWorkspaceModels();
        // Default or feature-based launches, or a workspace with no plug-in models, select every
        // workspace model that has a plug-in ID.
        if (usedefault || usefeatures || models.length == 0) {
            return arrayToSet(models);
        }
        Set result;
        // With automatic add on, the result is every model with an ID minus the deselected set.
        // Otherwise the explicitly selected set is returned as parsed.
        if (configuration.getAttribute(
                "automaticAdd", true)) { //$NON-NLS-1$
            result = new HashSet();
            Set deselected = LaunchPluginValidator.parsePlugins(configuration,
                    "deselected_workspace_plugins"); //$NON-NLS-1$
            if (deselected.size() == 0) {
                return arrayToSet(models);
            }
            for (int i = 0; i < models.length; i++) {
                String id = models[i].getPluginBase().getId();
                if (id != null && !deselected.contains(models[i])) {
                    result.add(models[i]);
                }
            }
        } else {
            result = LaunchPluginValidator.parsePlugins(configuration,
                    "selected_workspace_plugins"); //$NON-NLS-1$
        }
        return result;
    }

    private static HashSet<IPluginModelBase> arrayToSet(IPluginModelBase[] models) {
        HashSet<IPluginModelBase> set = new HashSet<IPluginModelBase>();
        for (int i = 0; i < models.length; i++) {
            // Null models and models without a plug-in base or ID are skipped.
            IPluginBase base = models[i] != null ? models[i].getPluginBase()
                    : null;
            if (base != null && base.getId() != null) {
                set.add(models[i]);
            }
        }
        return set;
    }

    /**
     * Verifies if the launch configuration is set to use Java 6 JRE & 1.6.07 or
     * compatible
     * 
     * @param config
     *            The configuration to verify
     * @param vm
     *            The specified VM to check with
     * @param update7
     *            Whether 1.6.0_07 is required instead of a Java 6 JDK
     * @return True if the right JRE is being used, false otherwise
     */
    public static boolean testJava6JRE(ILaunchConfiguration config,
            IVMInstall vm, boolean update7) {
        // When no VM is given, it is resolved from the configuration. A failure or a null VM gives
        // false.
        if (vm == null) {
            try {
                vm = getVMInstall(config);
            } catch (CoreException ex) {
                VisualVMCore.getDefault().log(ex);
            }

            if (vm == null) {
                return false;
            }
        }

        // Without update7 a JDK is required. With update7 any install passes this check and only
        // the version decides.
        if (!update7 && !JavaVMUtility.isJDK(vm)) {
            return false;
        }

        String fullVersion = JavaMetaUtils.getFullJavaVersion(vm);
        if (fullVersion.indexOf('_') != -1) {
            fullVersion = fullVersion.replace('_', '.');
        } else {
            if (update7) {
                VisualVMCore.getDefault().log(
                        "Could not parse Java version"); //$NON-NLS-1$
            }

            if (vm instanceof IVMInstall2) {
                fullVersion = ((IVMInstall2) vm).getJavaVersion() + ".07"; //$NON-NLS-1$
            }
        }

        Version vmVersion = new Version(fullVersion);
        if (vmVersion.compareTo(update7 ? JAVA6_07 : JAVA6) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Displays an error dialog informing the user that vvm needs JRE 1.6.0_07
     * 
     * @param configuration
     *            The config that we need to check the compat with
     * @return True if the configuration is running with a compat JVM, false
     *         otherwise
     */
    public static boolean showJava6ErrorIfRequired(
            final ILaunchConfiguration configuration) {
        // Always checks with update7 set, so only the version decides whether the error is shown.
        if (testJava6JRE(configuration, null, true)) {
            return true;
        }

        // The error is raised on the display thread. The method returns false whether or not the
        // dialog has been dismissed.
        PlatformSWTUtil.invokeOnDisplayThread(new Runnable() {
            public void run() {
                MessageDialog
                        .openError(
                                null,
                                Messages.ProfileUtil_dialog_title_incompatible_jre,
                                MessageFormat
                                        .format(Messages.VisualVMJRETab_info_vvm_requires_1_6_0_07,
                                                Messages.ProfileUtil_dialog_message_client_application));
            }
        });
        return false;
    }

    public static boolean canLaunchVisualVM() {
        String vmPath = VisualVMCore
                .getDefault()
                .getPreferenceStore()
                .getString("preferences.vvm.jdk"); //$NON-NLS-1$
        // The preference holds a JRE container path. When it is empty or resolves to no VM,
        // launching is refused.
        IVMInstall vm = (!Util.isNullOrEmpty(vmPath) ? JavaRuntime
                .getVMInstall(new Path(vmPath)) : null);

        if (vm == null) {
            // The message says whether the preference was never set or held a path that did not
            // resolve.
            final String errorMsg = MessageFormat
                    .format(Messages.ProfileUtil_error_select_higher_jdk, Util
                            .isNullOrEmpty(vmPath) ? Messages.ProfileUtil_error_jdk_notset
                            : Messages.ProfileUtil_error_no_visualVM);

            PlatformSWTUtil.invokeOnDisplayThread(new Runnable() {
                public void run() {
                    MessageDialog.openError(
                            null,
                            Messages.ProfileUtil_dialog_title_incompatible_jdk,
                            errorMsg);
                }
            });

            // Clearing the shared JDK home leaves no stale value for launchVisualVM to pass.
            VISUALVM_JDK_HOME = null;
            return false;
        } else {
            VISUALVM_JDK_HOME = vm.getInstallLocation().getPath();
        }

        return true;
    }

    /**
     * Launches Visual VM
     * 
     * @throws IOException
     */
    public static void launchVisualVM() throws IOException {
        List<String> args = new LinkedList<String>();
        // Unix
        if (!PlatformUtil.isWindowsPlatform()) {
            // On non-Windows systems the launcher script is run through sh.
            args.add("sh"); //$NON-NLS-1$
        }
        // The bundle location is resolved only once. FileLocator.toFileURL gives a file-system
        // URL, so the executable can be run directly from disk.
        if (VISUALVM_PATH == null) {
            Bundle bundle = Platform
                    .getBundle("com.privavik.eclipse.visualvm.binary"); //$NON-NLS-1$
            URL res = FileLocator.toFileURL(bundle
                    .getResource("visualvm/bin")); //$NON-NLS-1$
            VISUALVM_PATH = res.getPath();

            if (PlatformUtil.isWindowsPlatform()) {
                VISUALVM_PATH += "visualvm.exe"; //$NON-NLS-1$
            } else {
                VISUALVM_PATH += "visualvm"; //$NON-NLS-1$
            }
        }

        args.add(VISUALVM_PATH);
        // Passes the JDK home stored by canLaunchVisualVM, which must have succeeded first.
        String[] arguments = new String[] {
                "--jdkhome", VISUALVM_JDK_HOME, "--branding", "visualvm4me" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        };

        args.addAll(Arrays.asList(arguments));
        // The process is started without waiting for it or keeping a reference to it.
        Runtime.getRuntime().exec(args.toArray(new String[args.size()]));
    }
}
