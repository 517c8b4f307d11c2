/*
 * Checks single ProfileUtil and VisualVMProfileTab rules on their own. It covers which source wins
 * for a profile setting, the defaults for missing or non-numeric memory values, the package filter
 * without packages, how root packages are grouped, the oldest accepted Java 6 update and loading
 * bad settings files. Each test gets its configuration, project or JRE from TestSupport and
 * asserts return values and attributes directly.
 */
package com.privavik.eclipse.visualvm.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.launching.IVMInstall;
import org.junit.Test;

import com.privavik.eclipse.visualvm.ProfileUtil;
import com.privavik.eclipse.visualvm.ui.VisualVMProfileTab;

/** The rules and error paths that the features rest on. */
public class RulesTest {

    @Test
    public void settingsFilePrecedesConfigurationOnlyWhenReadingIntoIt() throws Exception {
        ILaunchConfigurationWorkingCopy wc = TestSupport.config(null);
        wc.setAttribute("key", "configuration");
        Properties properties = new Properties();
        properties.setProperty("key", "file");
        // With the last argument true, a value in the properties wins over the configuration's.
        assertEquals("file", ProfileUtil.getProfileSetting("key", properties, wc, true));
        // With false, the configuration's value wins even though the properties hold one.
        assertEquals("configuration", ProfileUtil.getProfileSetting("key", properties, wc, false));
        // A key missing from the properties falls back to the configuration.
        assertEquals("configuration", ProfileUtil.getProfileSetting("key", new Properties(), wc, true));
        wc.setAttribute("key", "");
        // Null properties together with an empty attribute give null, not "".
        assertNull(ProfileUtil.getProfileSetting("key", null, wc, true));
    }

    @Test
    public void missingOrNonNumericMemorySettingsFallBackToTheirDefaults() throws Exception {
        ILaunchConfigurationWorkingCopy wc = TestSupport.config(null);
        Properties properties = new Properties();
        properties.setProperty("ProfilerMemorySettings_stacktraces", "many");
        // "many" is not a number, so the default applies: tracing is enabled and "-1" is written
        // to the configuration.
        assertTrue(ProfileUtil.enableTrace(properties, wc, true));
        assertEquals("-1", wc.getAttribute("ProfilerMemorySettings_stacktraces", ""));
        properties.setProperty("ProfilerMemorySettings_stacktraces", "0");
        assertFalse(ProfileUtil.enableTrace(properties, wc, true));

        // With no mode key, GC profiling is on and mode "4" is written. Mode "2" turns it off and
        // is copied through unchanged.
        assertTrue(ProfileUtil.profileGC(properties, wc, true));
        assertEquals("4", wc.getAttribute("ProfilerMemorySettings_mode", ""));
        properties.setProperty("ProfilerMemorySettings_mode", "2");
        assertFalse(ProfileUtil.profileGC(properties, wc, true));
        assertEquals("2", wc.getAttribute("ProfilerMemorySettings_mode", ""));
    }

    @Test
    public void withoutSourcePackagesTheFilterExcludesTheJdkPackages() throws Exception {
        Properties properties = new Properties();
        // The project has no source packages, so the filter uses type "1" and excludes the JDK
        // packages.
        ProfileUtil.getPackageFilter(properties, TestSupport.config(TestSupport.javaProject("nopackages")), false);
        assertEquals("1", properties.getProperty("ProfilerCPUSettings_filter_type"));
        assertEquals("java.*, javax.*, sun.*, sunw.*, com.sun.*", properties.getProperty("ProfilerCPUSettings_filter_value"));
    }

    @Test
    public void rootPackagesKeepSiblingsWithACommonPrefixApart() throws Exception {
        ILaunchConfigurationWorkingCopy wc = TestSupport.config(
                TestSupport.javaProject("prefix", "com.foo", "com.foo.ui", "com.foobar"));
        // com.foo.ui falls under com.foo and adds no line. com.foobar only shares the text prefix,
        // so it keeps its own line.
        assertEquals("com.foo.**\ncom.foobar.**\n", ProfileUtil.getRootClasses(new Properties(), wc, false));
    }

    @Test
    public void java6UpdateSevenIsTheOldestAcceptedAndAJdkIsNeededWithoutIt() throws Exception {
        IVMInstall update7 = TestSupport.jre("1.6.0_07");
        // With the third argument true, update 7 passes and update 6 fails.
        assertTrue(ProfileUtil.testJava6JRE(null, update7, true));
        assertFalse(ProfileUtil.testJava6JRE(null, TestSupport.jre("1.6.0_06"), true));
        // With false, even update 7 is refused, the case the test name ties to needing a JDK.
        assertFalse(ProfileUtil.testJava6JRE(null, update7, false));
    }

    @Test
    public void missingOrBrokenSettingsFilesLoadAsNull() throws Exception {
        File file = Files.createTempFile("settings", ".xml").toFile();
        Files.write(file.toPath(), "not xml".getBytes());
        // Unparseable content gives null rather than an exception, and so does a file that no
        // longer exists.
        assertNull(VisualVMProfileTab.loadProperties(file));
        file.delete();
        assertNull(VisualVMProfileTab.loadProperties(file));
    }
}
