/*
 * Drives the plug-in's features through real workbench objects: the profile and JRE tabs, the tab
 * group's apply, the root selection dialog, the profile launch delegate, the profiling-mode prompt
 * and the public ProfileUtil calls. Each test builds a fresh Java project and launch configuration
 * through TestSupport, works on them with the plug-in classes, and then checks the attributes,
 * settings files, widgets or processes that result. The tests run on the UI thread, since the
 * shell and the prompt helpers use the current display. Prompts are answered by runnables queued
 * with asyncExec, which run inside the prompt's own modal event loop.
 */
package com.privavik.eclipse.visualvm.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMRunner;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.pde.core.plugin.IPluginModelBase;
import org.eclipse.pde.core.plugin.PluginRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.browser.WebBrowserEditorInput;
import org.junit.After;
import org.junit.Test;

import com.privavik.eclipse.core.portability.wizard.SimpleStringDialogField;
import com.privavik.eclipse.visualvm.Messages;
import com.privavik.eclipse.visualvm.ProfileUtil;
import com.privavik.eclipse.visualvm.VisualVMCore;
import com.privavik.eclipse.visualvm.launch.ProfileJavaApplicationDelegate;
import com.privavik.eclipse.visualvm.ui.ProfileJavaApplicationTabGroup;
import com.privavik.eclipse.visualvm.ui.RootMethodDialogField;
import com.privavik.eclipse.visualvm.ui.VisualVMJRETab;
import com.privavik.eclipse.visualvm.ui.VisualVMProfileTab;

/** Each feature of the plug-in end to end, through its classes as the IDE joins them. */
@SuppressWarnings("restriction")
public class JobsTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own parent shell for
     * the controls it builds.
     */
    private final Shell shell = new Shell();

    /** A launch configuration dialog that answers the profile mode and nothing else. */
    private final ILaunchConfigurationDialog dialog = (ILaunchConfigurationDialog) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] { ILaunchConfigurationDialog.class },
            (proxy, method, args) -> "getMode".equals(method.getName()) ? "profile"
                    : method.getReturnType() == boolean.class ? Boolean.FALSE : null);

    /**
     * Disposing the shell also disposes every control the test's tabs and dialogs built on it, so
     * no widget carries over into the next test.
     */
    @After
    public void disposeShell() {
        shell.dispose();
    }

    @Test
    public void profileTabFillsDefaultsWritesFieldsValidatesShownSubTabAndReopensIt() throws Exception {
        ILaunchConfigurationWorkingCopy wc = TestSupport.config(TestSupport.javaProject("tab", "a", "a.b", "c"));
        VisualVMProfileTab tab = new VisualVMProfileTab();
        tab.createControl(shell);
        tab.initializeFrom(wc);
        // For packages a, a.b and c, the expected roots are one "pkg.**" line per top package,
        // each ending in a newline. Package a.b adds no line because a.** already covers it.
        assertEquals("a.**\nc.**\n", wc.getAttribute("ProfilerCPUSettings_root_classes", ""));
        assertEquals("2", wc.getAttribute("ProfilerCPUSettings_filter_type", ""));
        // The filter names the same two packages as "pkg.*", joined by a comma and a newline. Type
        // "2" here differs from the "1" that RulesTest expects for a project without packages.
        assertEquals("a.*,\nc.*", wc.getAttribute("ProfilerCPUSettings_filter_value", ""));
        assertEquals("4", wc.getAttribute("ProfilerMemorySettings_mode", ""));
        assertEquals("10", wc.getAttribute("ProfilerMemorySettings_track_every", ""));

        ((SimpleStringDialogField) TestSupport.field(tab, "allocationsDF")).setText("ten");
        assertEquals("ten", wc.getAttribute("ProfilerMemorySettings_track_every", ""));
        TabFolder folder = (TabFolder) TestSupport.field(tab, "folder");
        // "ten" sits on the memory sub-tab, yet the tab is still valid while sub-tab 0 is shown.
        // Only the shown sub-tab's fields are validated.
        assertTrue(tab.isValid(wc));
        // SWT's setSelection sends no selection event, so isValid has to read the folder's current
        // selection itself.
        folder.setSelection(1);
        assertFalse(tab.isValid(wc));
        assertEquals(Messages.VisualVMProfileTab_error_tracked_alloc_not_integer, tab.getErrorMessage());

        // Writes the settings file with mode 1. A fresh tab that reads the same configuration is
        // then expected to open on sub-tab 1.
        ProfileUtil.manageSettingsFile(wc, 1);
        VisualVMProfileTab reopened = new VisualVMProfileTab();
        reopened.createControl(shell);
        reopened.initializeFrom(wc);
        assertEquals(1, ((TabFolder) TestSupport.field(reopened, "folder")).getSelectionIndex());
    }

    /**
     * Runs every tab of the group as the launch dialog would: createTabs, then the dialog and a
     * control for each tab, then initializeFrom and performApply for the whole group.
     */
    @Test
    public void applyWritesOnlyTheProfilerAttributesToTheSettingsFile() throws Exception {
        IJavaProject project = TestSupport.javaProject("apply", "a");
        ILaunchConfigurationWorkingCopy wc = TestSupport.config(project);
        ProfileJavaApplicationTabGroup group = new ProfileJavaApplicationTabGroup();
        group.createTabs(dialog, "profile");
        for (ILaunchConfigurationTab tab : group.getTabs()) {
            tab.setLaunchConfigurationDialog(dialog);
            tab.createControl(shell);
        }
        group.initializeFrom(wc);
        group.performApply(wc);
        // The settings file lies in the project directory under PROFILE_LOC and is named after the
        // configuration, e.g. PROFILE_LOC + "profiled3.xml" for configuration profiled3.
        File file = project.getProject().getLocation().append(ProfileUtil.PROFILE_LOC + wc.getName() + ".xml").toFile();
        Properties properties = VisualVMProfileTab.loadProperties(file);
        assertEquals("a.**\n", properties.getProperty("ProfilerCPUSettings_root_classes"));
        // With no mode chosen yet, the profiling mode is written as "0".
        assertEquals("0", properties.getProperty("myeclipse.profiling.mode"));
        // Every key must start with one of the three prefixes in the pattern. Other configuration
        // attributes, such as the project or main type, must not reach the file.
        for (Object key : properties.keySet()) {
            assertTrue(key.toString(), key.toString().matches("(Profiler|profiler\\.settings\\.|myeclipse\\.).*"));
        }
    }

    @Test
    public void rootSelectionDialogGivesPackageTypeAndMethodLinesThatReadBack() throws Exception {
        IJavaProject project = TestSupport.javaProject("roots", "a");
        IType type = project.findType("a.Main");
        List<String> lines = new ArrayList<>();
        // Opens one dialog per element: the package fragment a, the type a.Main and its first
        // method, which is main, its only method.
        for (IJavaElement element : new IJavaElement[] { type.getPackageFragment(), type, type.getMethods()[0] }) {
            RootMethodDialogField.RootSelectionDialog selection = new RootMethodDialogField.RootSelectionDialog(shell,
                    new RootMethodDialogField.PkgClassMethodContentProvider());
            selection.setInput(project);
            selection.setInitialSelection(element);
            // Without blocking, open returns at once, so the test can press OK itself.
            selection.setBlockOnOpen(false);
            selection.open();
            // buttonPressed is protected in Dialog. Calling it with OK_ID runs okPressed, which
            // for this selection dialog takes the result from the initial selection and closes.
            Method ok = Dialog.class.getDeclaredMethod("buttonPressed", int.class);
            ok.setAccessible(true);
            ok.invoke(selection, IDialogConstants.OK_ID);
            // The container's string is its stored line: "a.**" for the package, "a.Main" for the
            // type and "a.Main.main" for the method.
            lines.add(selection.getMethodContainer().toString());
        }
        assertEquals(Arrays.asList("a.**", "a.Main", "a.Main.main"), lines);
        List<String> read = new ArrayList<>();
        // Parsing the three lines back, trailing newline included, must give containers that print
        // the same lines in the same order.
        for (Object container : RootMethodDialogField.getElements("a.**\na.Main\na.Main.main\n")) {
            read.add(container.toString());
        }
        assertEquals(lines, read);
    }

    @Test
    public void launchDelegateStopsAtLicenceAndBehindItStartsVisualVMAndRunsTheTarget() throws Exception {
        IJavaProject project = TestSupport.javaProject("launch", "a");
        // doSave turns the working copy into a saved ILaunchConfiguration, which the delegate
        // lookup and the launch calls take.
        ILaunchConfiguration config = TestSupport.config(project).doSave();
        ProfileJavaApplicationDelegate delegate = null;
        // Picks the plug-in's own delegate among those registered for the profile mode of the Java
        // Application type.
        for (ILaunchDelegate candidate : config.getType().getDelegates(Collections.singleton("profile"))) {
            if (candidate.getDelegate() instanceof ProfileJavaApplicationDelegate) {
                delegate = (ProfileJavaApplicationDelegate) candidate.getDelegate();
            }
        }
        File settings = ProfileUtil.getProfileSettingsFile(project.getProject(), config.getName());
        // preLaunchCheck is expected to refuse the launch, the licence stop in the test name, and
        // to leave no settings file behind.
        assertFalse(delegate.preLaunchCheck(config, "profile", new NullProgressMonitor()));
        assertFalse(settings.exists());

        // The VM arguments end with the settings property, after a space, with the path in double
        // quotes so that a path containing spaces stays one argument.
        assertTrue(delegate.getVMArguments(config)
                .endsWith(" -Dmeprofiler.settings=\"" + ProfileUtil.getProfileSettingsFilePath(settings) + "\""));
        // Writing the file with mode -1 gives the roots of package a as "a.**\n".
        ProfileUtil.manageSettingsFile(config, -1);
        assertEquals("a.**\n", VisualVMProfileTab.loadProperties(settings).getProperty("ProfilerCPUSettings_root_classes"));
        assertTrue(ProfileUtil.canLaunchVisualVM());
        // Asking for the runner is expected to start VisualVM as a child of this process. The test
        // finds it by the branding word in its command line.
        IVMRunner runner = delegate.getVMRunner(config, "profile");
        ProcessHandle visualvm = ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("visualvm4me")).findFirst().get();
        String[] args = visualvm.info().arguments().get();
        // Descendants are killed before the launcher itself so that no VisualVM process outlives
        // the test.
        visualvm.descendants().forEach(ProcessHandle::destroyForcibly);
        visualvm.destroyForcibly();
        String jdk = JavaRuntime.getDefaultVMInstall().getInstallLocation().getPath();
        // After the program path, the launcher gets exactly the default JDK's home and then the
        // branding.
        assertEquals(Arrays.asList("--jdkhome", jdk, "--branding", "visualvm4me"),
                Arrays.asList(args).subList(1, args.length));
        assertTrue(args[0].endsWith("visualvm"));
        // The runner is expected to be of the same class as the project VM's ordinary run-mode
        // runner.
        assertEquals(JavaRuntime.getVMInstall(project).getVMRunner("run").getClass(), runner.getClass());
    }

    @Test
    public void profilingModePromptReturnsTheChoiceAndPersistsIt() throws Exception {
        ILaunchConfiguration config = TestSupport.config(TestSupport.javaProject("mode", "a")).doSave();
        Display display = Display.getCurrent();
        // The answer is queued before the call. checkProfilingMode opens a modal prompt, and the
        // prompt's event loop runs the queued runnable.
        answerPrompt(display, false);
        // Closing the prompt gives -1 and leaves both attributes unset.
        assertEquals(-1, ProfileUtil.checkProfilingMode(config));
        assertEquals("", config.getAttribute("myeclipse.profiling.mode", ""));
        assertFalse(config.getAttribute("myeclipse.persist.profiling.mode", false));

        // This time memory is chosen, the persist box is ticked, the help link is clicked and OK
        // is pressed. The result is 1, stored as "1" together with the persist flag.
        answerPrompt(display, true);
        assertEquals(1, ProfileUtil.checkProfilingMode(config));
        assertEquals("1", config.getAttribute("myeclipse.profiling.mode", ""));
        assertTrue(config.getAttribute("myeclipse.persist.profiling.mode", false));
        // The help link is expected to open an editor. waitFor pumps events until it appears, for
        // at most ten seconds.
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        TestSupport.waitFor(() -> page.getEditorReferences().length > 0);
        IEditorInput help = page.getEditorReferences()[0].getEditorInput();
        java.net.URL url = ((WebBrowserEditorInput) help).getURL();
        // The editor shows a local file whose path ends with the profiler quick-start page.
        assertTrue(new File(url.getPath()).isFile() && url.getPath().endsWith("/html/quickstarts/profiler/index.html"));
        page.closeAllEditors(false);

        // A one-element array lets the queued lambda report back, since a lambda can only capture
        // effectively final locals.
        boolean[] asked = new boolean[1];
        display.asyncExec(() -> {
            Shell prompt = findShell(Messages.ProfileModeSelectionDialog_dialog_title_profile_mode);
            if (prompt != null) {
                asked[0] = true;
                prompt.close();
            }
        });
        // With the choice persisted, the call is expected to return -1 without a prompt. If it had
        // opened one, the queued runnable would have run in its loop and set asked.
        assertEquals(-1, ProfileUtil.checkProfilingMode(config));
        // No prompt loop ran, so the queued runnable is still pending. Dispatching here runs it,
        // and it finds no prompt.
        while (display.readAndDispatch()) {
            // run the check above
        }
        assertFalse(asked[0]);
    }

    @Test
    public void publicCallsForOtherPlugins() throws Exception {
        // A configuration without a project, so its settings file lies in the plug-in's state
        // location.
        ILaunchConfiguration config = TestSupport.config(null).doSave();
        String settings = VisualVMCore.getDefault().getStateLocation().append(config.getName() + ".xml").toString();
        // The settings property is added after the given arguments. Unlike the delegate's argument
        // string, it carries no quotes.
        assertEquals(Arrays.asList("-Xmx64m", "-Dmeprofiler.settings=" + settings),
                Arrays.asList(ProfileUtil.getVMArguments(new String[] { "-Xmx64m" }, config)));
        // A Java Application configuration is not treated as an Eclipse launch configuration.
        assertFalse(ProfileUtil.isEclipseLaunchConfig(config));

        // Both the Java and the plug-in natures are set, so PDE can build a plug-in model from the
        // manifest written next.
        IJavaProject plugin = TestSupport.javaProject("plugin",
                new String[] { "org.eclipse.jdt.core.javanature", "org.eclipse.pde.PluginNature" }, "p", "p.q");
        IFile manifest = plugin.getProject().getFile("META-INF/MANIFEST.MF");
        plugin.getProject().getFolder("META-INF").create(true, true, null);
        // Bundle-SymbolicName "plugin" is the id looked up in PluginRegistry below.
        manifest.create(new java.io.ByteArrayInputStream(("Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n"
                + "Bundle-SymbolicName: plugin\nBundle-Version: 1.0.0\n").getBytes()), true, null);
        // The model may appear only after the workspace change is processed, so the test pumps
        // events until it exists.
        TestSupport.waitFor(() -> PluginRegistry.findModel("plugin") != null);
        IPluginModelBase model = PluginRegistry.findModel("plugin");
        Set<?> selected = ProfileUtil.getSelectedWorkspacePlugins(config);
        assertTrue(selected.contains(model));
        // Roots taken from the model's project: packages p and p.q collapse into the single line
        // "p.**".
        ProfileUtil.setPluginRootClasses(new Object[] { model }, config);
        assertEquals("p.**\n", config.getAttribute("ProfilerCPUSettings_root_classes", ""));
    }

    @Test
    public void jreTabTellsWhenTheJreIsOlderThan_1_6_0_07() throws Exception {
        // The expected text is the tab's pattern filled with the client-application phrase as its
        // one argument.
        ILaunchConfigurationWorkingCopy wc = TestSupport.config(null);
        String message = MessageFormat.format(Messages.VisualVMJRETab_info_vvm_requires_1_6_0_07,
                Messages.ProfileUtil_dialog_message_client_application);
        VisualVMJRETab tab = new VisualVMJRETab();
        tab.setLaunchConfigurationDialog(dialog);
        tab.createControl(shell);
        // The JRE reports 1.6.0_06, one update below the oldest accepted. The tab stays valid but
        // shows the message.
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH,
                JavaRuntime.newJREContainerPath(TestSupport.jre("1.6.0_06")).toPortableString());
        tab.initializeFrom(wc);
        assertTrue(tab.isValid(wc));
        assertEquals(message, tab.getMessage());
        // With the default VM the message goes away and no error is set.
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_JRE_CONTAINER_PATH,
                JavaRuntime.newJREContainerPath(JavaRuntime.getDefaultVMInstall()).toPortableString());
        tab.initializeFrom(wc);
        assertTrue(tab.isValid(wc));
        assertNotEquals(message, tab.getMessage());
        assertNull(tab.getErrorMessage());
    }

    /** Picks memory and "do not ask again" in the next prompt, then presses OK after the help link, or closes it. */
    private static void answerPrompt(Display display, boolean ok) {
        // Runs later on the UI thread. If the prompt is not visible yet, the runnable queues
        // itself again, polling until the dialog has opened.
        display.asyncExec(new Runnable() {
            public void run() {
                Shell prompt = findShell(Messages.ProfileModeSelectionDialog_dialog_title_profile_mode);
                if (prompt == null) {
                    display.asyncExec(this);
                    return;
                }
                // Performance is cleared and memory is set. Each change gets a selection event so
                // the dialog's listeners see it.
                click(prompt, Messages.ProfileModeSelectionDialog_radio_performance, false);
                click(prompt, Messages.ProfileModeSelectionDialog_radio_memory, true);
                // The button with the prompt-configuration text is ticked, which makes the choice
                // persist, as the second round of the mode test shows.
                click(prompt, Messages.ProfileModeSelectionDialog_label_prompt_configuration, true);
                if (!ok) {
                    prompt.close();
                    return;
                }
                // The help link is clicked while the dialog is still open, before OK closes it.
                click(prompt, Messages.ProfileModeSelectionDialog_link_change_profile, true);
                click(prompt, IDialogConstants.OK_LABEL, true);
            }
        });
    }

    /**
     * Only a visible shell whose text equals the title exactly counts. It returns null when none
     * matches, which answerPrompt treats as a reason to retry.
     */
    private static Shell findShell(String title) {
        for (Shell candidate : Display.getCurrent().getShells()) {
            if (title.equals(candidate.getText()) && candidate.isVisible()) {
                return candidate;
            }
        }
        return null;
    }

    /** Sets the button of that text and sends it the selection event, as a click does. */
    private static void click(Composite parent, String text, boolean selected) {
        // Walks the whole widget tree depth first, so every matching Button or Link gets the
        // event, not only the first.
        for (Control child : parent.getChildren()) {
            if (child instanceof Button && text.equals(((Button) child).getText())) {
                ((Button) child).setSelection(selected);
                // With a null event, SWT builds an empty one, so listeners see default event
                // fields.
                child.notifyListeners(SWT.Selection, null);
            } else if (child instanceof Link && text.equals(((Link) child).getText())) {
                // A Link has no selection state, so it only gets the event.
                child.notifyListeners(SWT.Selection, null);
            } else if (child instanceof Composite) {
                // Button and Link are not composites, so only containers are searched further.
                click((Composite) child, text, selected);
            }
        }
    }
}
