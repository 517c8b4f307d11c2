/*
 * Builds and runs a two-page launch configuration tab for profiler settings: a performance page
 * and a memory page inside a TabFolder. When the tab is opened, initializeFrom calls
 * transferSettings(true). That reads the configuration's XML settings file and passes it with the
 * working copy to ProfileUtil.loadDefaults. It then layers the file over a CPU preset
 * ProfilingSettings and pushes every value into the widgets. After that, each widget edit reaches
 * dialogFieldChanged, which writes one string attribute into the shared working copy.
 * saveProfilerProperties calls transferSettings(false), which copies the attributes named in
 * profilerProperties back into the settings file. isValid checks only the integer fields on the
 * sub-tab that is showing.
 */
package com.privavik.eclipse.visualvm.ui;

import com.privavik.eclipse.core.portability.wizard.ComboDialogField;
import com.privavik.eclipse.core.portability.wizard.DialogField;
import com.privavik.eclipse.core.portability.wizard.IDialogFieldListener;
import com.privavik.eclipse.core.portability.wizard.IListAdapter;
import com.privavik.eclipse.core.portability.wizard.ListDialogField;
import com.privavik.eclipse.core.portability.wizard.PixelConverter;
import com.privavik.eclipse.core.portability.wizard.SelectionButtonDialogField;
import com.privavik.eclipse.core.portability.wizard.SelectionButtonDialogFieldGroup;
import com.privavik.eclipse.core.portability.wizard.SimpleStringDialogField;
import com.privavik.eclipse.core.ui.util.MultilineTextDialogField;
import com.privavik.eclipse.core.util.JavaMetaUtils;
import com.privavik.eclipse.core.util.Util;
import com.privavik.eclipse.visualvm.Messages;
import com.privavik.eclipse.visualvm.ProfileUtil;
import com.privavik.eclipse.visualvm.VisualVMCore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.ui.packageview.ClassPathContainer;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.netbeans.lib.profiler.common.ProfilingSettings;
import org.netbeans.lib.profiler.common.ProfilingSettingsPresets;

/**
 * The tab is the listener for every dialog field it creates, so all edits funnel into the single
 * dialogFieldChanged dispatcher below.
 */
public class VisualVMProfileTab extends AbstractLaunchConfigurationTab
		implements IDialogFieldListener {

	/**
	 * Attribute keys that transferSettings(false) copies from the working copy into the settings
	 * file; any other attribute is left out of the file. Each entry must match, character for
	 * character, the key that dialogFieldChanged writes, including
	 * profiler.settings.istrument.getter.setter.methods.
	 */
	private static final HashSet<String> profilerProperties = new HashSet<String>();

	static {
		profilerProperties.add("myeclipse.profiling.mode");
		profilerProperties.add("ProfilerCPUSettings_root_classes");
		profilerProperties.add("ProfilerCPUSettings_profile_runnables");
		profilerProperties.add("ProfilerCPUSettings_filter_type");
		profilerProperties.add("ProfilerCPUSettings_filter_value");
		profilerProperties.add("ProfilerMemorySettings_mode");
		profilerProperties.add("ProfilerMemorySettings_stacktraces");
		profilerProperties.add("ProfilerMemorySettings_track_every");
		profilerProperties.add("profiler.settings.profiling.type");
		profilerProperties.add("profiler.settings.cpu.profiling.type");
		profilerProperties.add("profiler.settings.sampling.interval");
		profilerProperties.add("profiler.settings.instr.scheme");
		profilerProperties.add("profiler.settings.profile.underlying.framework");
		profilerProperties.add("profiler.settings.instrument.method.invoke");
		profilerProperties.add("profiler.settings.istrument.getter.setter.methods");
		profilerProperties.add("profiler.settings.instrument.empty.methods");
		profilerProperties.add("profiler.settings.cpu.exclude.wait.time");
		profilerProperties.add("profiler.settings.n.profiled.threads.limit");
		profilerProperties.add("profiler.settings.threads.monitoring.enabled");
		profilerProperties.add("profiler.settings.obj.alloc.stack.sampling.depth");
	}

	/**
	 * Holds the root methods; dialogFieldChanged stores them as a newline-separated string under
	 * ProfilerCPUSettings_root_classes.
	 */
	private RootMethodDialogField profileFromDF;
	private SelectionButtonDialogField newRunnablesDF;
	private SelectionButtonDialogFieldGroup filterTypeDF;
	private MultilineTextDialogField filterValueDF;
	private SelectionButtonDialogFieldGroup profileGCDF;
	private SimpleStringDialogField allocationsDF;
	private SelectionButtonDialogField stackTraceDF;
	/**
	 * Set by initializeFrom and read by transferSettings and by the plugin lookup in
	 * RootMethodListAdapter.
	 */
	private ILaunchConfiguration launchConfiguration;
	/**
	 * Target of every setAttribute call; it is assigned by activated, performApply and
	 * setDefaults, or lazily by getWorkingCopy.
	 */
	private ILaunchConfigurationWorkingCopy launchConfigurationWC;
	/**
	 * Radio 0 selects full timing and radio 1 selects sampling; the sampling interval text
	 * (samplingDF) sits beside radio 1.
	 */
	private TextRadioButtonDialogField trackingDF;
	private SimpleStringDialogField samplingDF;
	private SelectionButtonDialogField sleepDF;
	private SelectionButtonDialogField frameworkDF;
	private SelectionButtonDialogField limitDF;
	private SimpleStringDialogField nThreadsDF;
	private SelectionButtonDialogField invokeDF;
	private SelectionButtonDialogField getsetDF;
	private SelectionButtonDialogField emptyDF;
	private ComboDialogField schemeDF;
	/**
	 * Selection index 0 is the performance page and 1 is the memory page; the index is stored as
	 * myeclipse.profiling.mode and decides which fields isValid checks.
	 */
	private TabFolder folder;
	/**
	 * Radio 0 keeps full stack depth; radio 1 limits it to the number typed in framesDF.
	 */
	private TextRadioButtonDialogField stackTraceDepthDF;
	private SimpleStringDialogField framesDF;

	/**
	 * The performance page is created first and the memory page second, so their tab indices are 0
	 * and 1, matching the stored mode value and the checks in transferSettings and isValid.
	 */
	@Override
	public void createControl(Composite parent) {
		Composite tabParent = new Composite(parent, SWT.NONE);
		tabParent.setLayout(new FillLayout());

		// Subtabs go here
		folder = new TabFolder(tabParent, SWT.NONE);

		createPerformanceTab(folder);
		createMemoryTab(folder);

		// Switching sub-tabs records the new page index in the working copy, so the last visible
		// page is saved to the file and reopened next time.
		folder.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ILaunchConfigurationWorkingCopy wc = getWorkingCopy();

				// Update launch config
				wc.setAttribute("myeclipse.profiling.mode", //$NON-NLS-1$
								Integer.toString(folder.getSelectionIndex()));
				updateLaunchConfigurationDialog();
			}
		});
		setControl(tabParent);
	}

	/**
	 * Creates all fields of the memory tab of the launch config.
	 */
	private void createMemoryTab(TabFolder folder) {
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(Messages.VisualVMProfileTab_text_tab_memory);
		item.setImage(VisualVMCore.getDefault().getImage("icons/memory.gif")); //$NON-NLS-1$

		Composite composite = new Composite(folder, SWT.NONE);
		composite.setLayout(new GridLayout(3, false));

		// Radio 1 (creation and collection) is written as memory mode 4, and radio 0 as mode 2.
		profileGCDF = new SelectionButtonDialogFieldGroup(
				SWT.RADIO,
				new String [] {
					    Messages.VisualVMProfileTab_radio_creation,
						Messages.VisualVMProfileTab_radio_creation_collection,
		    }, 1);

		GridData gd = new GridData();
		gd.horizontalSpan = 3;
		profileGCDF.getSelectionButtonsGroup(composite).setLayoutData(gd);
		profileGCDF.setDialogFieldListener(this);

		allocationsDF = new SimpleStringDialogField();
		allocationsDF.setLabelText(Messages.VisualVMProfileTab_label_track);
		// The label and text take two of the three grid columns, which leaves the third column for
		// the trailing label created below.
		allocationsDF.doFillIntoGrid(composite, 2);
		allocationsDF.setDialogFieldListener(this);
		Text textControl = allocationsDF.getTextControl(composite);
		// Reuses the GridData that doFillIntoGrid attached to the text, and narrows it to about
		// three characters.
		gd = (GridData) textControl.getLayoutData();
		gd.widthHint = new PixelConverter(textControl)
				.convertWidthInCharsToPixels(3);
		Label label = new Label(composite, SWT.NONE);
		label.setText(Messages.VisualVMProfileTab_label_object_allocation);

		stackTraceDF = new SelectionButtonDialogField(SWT.CHECK);
		stackTraceDF.setLabelText(Messages.VisualVMProfileTab_label_stack_trace);
		stackTraceDF.doFillIntoGrid(composite, 3);
		stackTraceDF.setDialogFieldListener(this);

		// Uses the default text index 1, so the frame count text follows the second radio. Passing
		// this as the listener routes framesDF edits to dialogFieldChanged.
		stackTraceDepthDF = new TextRadioButtonDialogField(
				new String[] {
						Messages.VisualVMProfileTab_label_stack_depth,
						Messages.VisualVMProfileTab_label_limit_stack }, 3,
				Messages.VisualVMProfileTab_label_frames, this);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalIndent = 10;
		gd.horizontalSpan = 3;
		stackTraceDepthDF.getSelectionButtonsGroup(composite).setLayoutData(gd);
		stackTraceDepthDF.setDialogFieldListener(this);
		// stringDF is created inside createSelectionButton while the radio group is built, so it
		// can only be read after the group has been made above.
		framesDF = stackTraceDepthDF.stringDF;
		item.setControl(composite);
	}

	/**
	 * Creates all fields of the performance tab of the launch config.
	 */
	private void createPerformanceTab(TabFolder folder) {
		TabItem item = new TabItem(folder, SWT.NONE);
		item.setText(Messages.VisualVMProfileTab_text_tab_performance);
		item.setImage(VisualVMCore.getDefault().getImage("icons/performance.gif")); //$NON-NLS-1$

		Composite container = new Composite(folder, SWT.NONE);
		container.setLayout(new GridLayout(2, false));
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		GridData gd = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);
		// The adapter reacts only to the list's first custom button, which opens the root method
		// selection dialog.
		profileFromDF = new RootMethodDialogField(new RootMethodListAdapter());
		profileFromDF.setLabelText(Messages.VisualVMProfileTab_label_profile_from);
		// Only the label is placed in the first column and empty space in the second, so the list
		// control starts on the next grid row.
		profileFromDF.getLabelControl(composite);
		DialogField.createEmptySpace(composite);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.heightHint = 150;
		gd.widthHint = 200;
		profileFromDF.getListControl(composite).setLayoutData(gd);
		profileFromDF.getListControl(composite).setToolTipText(Messages.VisualVMProfileTab_tooltip_selection_profiling);
		gd = new GridData();
		gd.verticalAlignment = GridData.FILL;
		profileFromDF.getButtonBox(composite).setLayoutData(gd);

		profileFromDF.setDialogFieldListener(this);
		// Radio 0 (profile classes) is stored as filter type 2 and radio 1 as type 1;
		// transferSettings reverses this with modulo arithmetic.
		filterTypeDF = new SelectionButtonDialogFieldGroup(
				SWT.RADIO,
				new String[] {
						    Messages.VisualVMProfileTab_radio_profile_classes,
							Messages.VisualVMProfileTab_radio_dont_profile_classes,
				}, 1);
		filterTypeDF.getSelectionButtonsGroup(composite);
		filterTypeDF.setDialogFieldListener(this);
		filterValueDF = new MultilineTextDialogField(this);
		gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = 2;
		filterValueDF.getTextControl(composite).setLayoutData(gd);
		filterValueDF.getTextControl(null).setToolTipText(Messages.VisualVMProfileTab_tooltip_package_information);

		composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(1, false));
		gd = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);
		Group group = new Group(composite, SWT.NONE);
		group.setText(Messages.VisualVMProfileTab_text_group_instrumentation);
		group.setLayout(new GridLayout(3, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Item order matters: the zero-based combo index plus one is the instrumentation scheme
		// number, so lazy maps to 1, eager to 2 and total to 3.
		schemeDF = new ComboDialogField(SWT.READ_ONLY);
		schemeDF.setLabelText(Messages.VisualVMProfileTab_combo_label_scheme);
		schemeDF.setItems(new String[] {
		    Messages.VisualVMProfileTab_label_lazy,
			Messages.VisualVMProfileTab_label_eager,
			Messages.VisualVMProfileTab_label_total });
		schemeDF.doFillIntoGrid(group, 3);
		schemeDF.setDialogFieldListener(this);
		gd = (GridData) schemeDF.getComboControl(null).getLayoutData();
		gd.horizontalAlignment = GridData.BEGINNING;

		frameworkDF = new SelectionButtonDialogField(SWT.CHECK);
		frameworkDF
				.setLabelText(Messages.VisualVMProfileTab_label_profile_startup);
		frameworkDF.doFillIntoGrid(group, 3);
		frameworkDF.setDialogFieldListener(this);

		group = new Group(composite, SWT.NONE);
		group.setText(Messages.VisualVMProfileTab_text_group_methods);
		group.setLayout(new GridLayout(3, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Radio 0 is written as profiling type "0" and radio 1 as "1"; the millisecond interval
		// text is placed next to radio 1.
		trackingDF = new TextRadioButtonDialogField(new String[] {
				Messages.VisualVMProfileTab_radio_tree_timing,
				Messages.VisualVMProfileTab_radio_tree },
				3, Messages.VisualVMProfileTab_radio_label_ms, this);
		trackingDF.setLabelText(Messages.VisualVMProfileTab_label_tracking);
		trackingDF.doFillIntoGrid(group, 3);
		trackingDF.setDialogFieldListener(this);
		gd = (GridData) trackingDF.getLabelControl(group).getLayoutData();
		gd.verticalAlignment = GridData.FILL;
		// Like framesDF, this text field exists only once the radio buttons have been built by the
		// layout call above.
		samplingDF = trackingDF.stringDF;

		invokeDF = new SelectionButtonDialogField(SWT.CHECK);
		invokeDF.setLabelText(Messages.VisualVMProfileTab_label_instrument_method);
		invokeDF.doFillIntoGrid(group, 3);
		invokeDF.setDialogFieldListener(this);
		getsetDF = new SelectionButtonDialogField(SWT.CHECK);
		getsetDF.setLabelText(Messages.VisualVMProfileTab_label_instrument_get_set);
		getsetDF.doFillIntoGrid(group, 3);
		getsetDF.setDialogFieldListener(this);
		emptyDF = new SelectionButtonDialogField(SWT.CHECK);
		emptyDF.setLabelText(Messages.VisualVMProfileTab_label_instrument_empty);
		emptyDF.doFillIntoGrid(group, 3);
		emptyDF.setDialogFieldListener(this);

		group = new Group(composite, SWT.NONE);
		group.setText(Messages.VisualVMProfileTab_text_group_threads);
		group.setLayout(new GridLayout(3, false));
		group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		newRunnablesDF = new SelectionButtonDialogField(SWT.CHECK);
		newRunnablesDF.setLabelText(Messages.VisualVMProfileTab_label_new_threads);
		newRunnablesDF.doFillIntoGrid(group, 3);
		newRunnablesDF.setDialogFieldListener(this);

		sleepDF = new SelectionButtonDialogField(SWT.CHECK);
		sleepDF.setLabelText(Messages.VisualVMProfileTab_label_exclude_time);
		sleepDF.doFillIntoGrid(group, 3);
		sleepDF.setDialogFieldListener(this);

		limitDF = new SelectionButtonDialogField(SWT.CHECK);
		limitDF.setLabelText(Messages.VisualVMProfileTab_label_limit_threads);
		// The checkbox fills two columns so that the thread count text lands in the third.
		limitDF.doFillIntoGrid(group, 2);
		limitDF.setDialogFieldListener(this);
		nThreadsDF = new SimpleStringDialogField();

		Text textControl = nThreadsDF.getTextControl(group);
		gd = new GridData();
		gd.widthHint = new PixelConverter(textControl)
				.convertWidthInCharsToPixels(4);
		textControl.setLayoutData(gd);
		nThreadsDF.setDialogFieldListener(this);
		limitDF.attachDialogField(nThreadsDF);

		item.setControl(container);
	}

	@Override
	public String getName() {
		return Messages.VisualVMProfileTab_label_text_profile;
	}

	@Override
	public Image getImage() {
		return VisualVMCore.getDefault().getImage("icons/profile.gif"); //$NON-NLS-1$
	}

	/**
	 * Records the dialog's working copy so that later field edits are written into it rather than
	 * into a lazily created copy.
	 */
	@Override
	public void activated(ILaunchConfigurationWorkingCopy workingCopy) {
		launchConfigurationWC = workingCopy;
	}

	/**
	 * transferSettings must run first so the widgets hold the loaded values; the three handlers
	 * then write those values back and set which dependent fields are enabled.
	 */
	@Override
	public void initializeFrom(ILaunchConfiguration configuration) {
		launchConfiguration = configuration;
		transferSettings(true);

		// Bring dependent field states and attributes in line with the loaded values
		dialogFieldChanged(trackingDF);
		dialogFieldChanged(limitDF);
		dialogFieldChanged(stackTraceDF);
	}

	/**
	 * With true, values flow from the settings file into the working copy and widgets. With false,
	 * the profilerProperties attributes flow from the working copy into the file. In the false
	 * case the file is not read first, so the written file holds only the attributes that are
	 * present plus the mode default.
	 */
	public void transferSettings(boolean toConfiguration) {
		ILaunchConfiguration configuration = launchConfiguration;
		IProject project = ProfileUtil.getProject(configuration);
		if (project != null) {
			profileFromDF.setJProject(JavaMetaUtils.getJavaProject(project));
		}

		File settingsFile = ProfileUtil.getProfileSettingsFile(project,
				configuration.getName());
		ILaunchConfigurationWorkingCopy lcWC = getWorkingCopy();
		Properties properties = null;
		// A missing settings file, or one that fails to parse, leaves properties null; the empty
		// Properties below then makes every value come from defaults.
		if (toConfiguration) {
			if (settingsFile != null) {
				properties = loadProperties(settingsFile);
			}
		}
		if (properties == null) {
			properties = new Properties();
		}
		if (toConfiguration) {
			// Properties to attributes
			ProfileUtil.loadDefaults(properties, lcWC, toConfiguration);
			// The CPU preset supplies the values for any key the properties do not contain; the
			// empty prefix means keys are matched without a namespace.
			ProfilingSettings settings = ProfilingSettingsPresets
					.createCPUPreset();
			try {
				// If loading fails, the error is logged and the fields are filled from whatever
				// the settings object holds.
				settings.load(properties, ""); //$NON-NLS-1$
			} catch (Exception e) {
				VisualVMCore.getDefault().log("Error loading profiling settings", e); //$NON-NLS-1$
			}

			// Instrumentation
			schemeDF.selectItem(settings.getInstrScheme() - 1);
			frameworkDF.setSelection(settings.getProfileUnderlyingFramework());

			// Methods
			final int cpuProfilingType = settings
					.getCPUProfilingType();
			// For type 1 this selects radio 1 and clears radio (1+1)%2 = 0; for type 0 the
			// reverse, so exactly one radio ends up checked.
			trackingDF.setSelection(cpuProfilingType, true);
			trackingDF.setSelection((cpuProfilingType + 1) % 2, false);
			samplingDF.setText(Integer.toString(settings
					.getSamplingInterval()));

			invokeDF.setSelection(settings.getInstrumentMethodInvoke());
			getsetDF.setSelection(settings
					.getInstrumentGetterSetterMethods());
			emptyDF.setSelection(settings.getInstrumentEmptyMethods());

			// Threads
			sleepDF.setSelection(settings.getExcludeWaitTime());

			// The sign of the limit encodes the checkbox: -8 shows the box cleared with text 8, 8
			// shows it checked with 8, and 0 shows it cleared with 0.
			int threadLimit = settings.getNProfiledThreadsLimit();
			limitDF.setSelection(threadLimit > 0);
			nThreadsDF.setText(Integer.toString(Math.abs(threadLimit)));

			// Object tracking
			int frameLimit = settings.getAllocStackTraceLimit();
			// A limit of zero or less selects full depth and leaves the frame text unchanged; a
			// positive limit such as 10 selects radio 1 and shows 10.
			stackTraceDepthDF.setSelection(0, frameLimit <= 0);
			stackTraceDepthDF.setSelection(1, frameLimit > 0);
			if (frameLimit > 0) {
				framesDF.setText(Integer.toString(frameLimit));
			}

			try {
				// A missing root classes attribute defaults to the empty string, which is parsed
				// into the element list.
				profileFromDF.setElements(RootMethodDialogField.getElements(
						lcWC.getAttribute("ProfilerCPUSettings_root_classes", ""))); //$NON-NLS-1$ //$NON-NLS-2$
				// A missing attribute gives null, which Boolean.parseBoolean treats as false, so
				// the checkbox is cleared.
				newRunnablesDF
						.setSelection(Boolean
								.parseBoolean(lcWC
										.getAttribute(
												"ProfilerCPUSettings_profile_runnables", //$NON-NLS-1$
												(String) null)));
				filterValueDF
						.setText(lcWC
								.getAttribute(
										"ProfilerCPUSettings_filter_value", //$NON-NLS-1$
										(String) null));
				int filterType = Integer
						.parseInt(lcWC
								.getAttribute(
										"ProfilerCPUSettings_filter_type", //$NON-NLS-1$
										(String) null));
				// Inverse of the mapping in dialogFieldChanged: stored type 2 selects radio 2%2 =
				// 0 and clears radio 1; type 1 selects radio 1 and clears radio 0.
				filterTypeDF
						.setSelection(
								filterType % 2,
								true);
				filterTypeDF
						.setSelection(
								(filterType + 1) % 2,
								false);
				// Only mode 4 selects creation-and-collection; any other number selects creation
				// only.
				boolean profileGC = Integer
						.parseInt(lcWC
								.getAttribute(
										"ProfilerMemorySettings_mode", //$NON-NLS-1$
										(String) null)) == 4;
				profileGCDF.setSelection(0, !profileGC);
				profileGCDF.setSelection(1, profileGC);
				// Any nonzero stacktraces value checks the box; handleStackTraceDepth writes -1
				// for enabled and 0 for disabled.
				boolean enableTrace = Integer
						.parseInt(lcWC
								.getAttribute(
										"ProfilerMemorySettings_stacktraces", //$NON-NLS-1$
										(String) null)) != 0;
				stackTraceDF.setSelection(enableTrace);
				allocationsDF.setText(lcWC
						.getAttribute(
								"ProfilerMemorySettings_track_every", //$NON-NLS-1$
								(String) null));
			} catch (CoreException ex) {
				VisualVMCore.getDefault().log(ex);
			}
			// The stored mode holds the index of the selected sub-tab; "1" reopens the memory tab,
			// and anything else shows the first tab.
			if ("1".equals(properties //$NON-NLS-1$
							.getProperty("myeclipse.profiling.mode"))) { //$NON-NLS-1$
				folder.setSelection(1);
			} else {
				folder.setSelection(0);
			}
		} else {
			// Attributes to properties
			try {
				// Only attributes listed in profilerProperties are copied, and each value is cast
				// to String because this tab stores every profiler attribute as a string. If the
				// attributes cannot be read, the file gets only the mode default that
				// storeProperties adds.
				Map<String, Object> attributeMap = launchConfigurationWC.getAttributes();
				Iterator<String> iter = attributeMap.keySet().iterator();
				while (iter.hasNext()) {
					String attribute = iter.next();
					if (profilerProperties.contains(attribute)) {
						String value = (String) attributeMap.get(attribute);
						properties.put(attribute, value);
					}
				}
			} catch (CoreException e) {
			}
			storeProperties(properties, settingsFile);
		}
	}

	/**
	 * Nothing is copied here because dialogFieldChanged has already written every edit into the
	 * working copy; the settings file is written only through saveProfilerProperties.
	 */
	@Override
	public void performApply(ILaunchConfigurationWorkingCopy theConfiguration) {
		launchConfigurationWC = theConfiguration;
	}

	/**
	 * Public entry point that writes the working copy's profiler attributes to the settings file.
	 */
	public void saveProfilerProperties() {
		transferSettings(false);
	}

	@Override
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		launchConfigurationWC = configuration;
	}

	/**
	 * Falls back to a working copy of launchConfiguration when none was handed in; it stays null
	 * if that copy cannot be created.
	 */
	public ILaunchConfigurationWorkingCopy getWorkingCopy() {
		if (launchConfigurationWC == null)
			launchConfigurationWC = getWorkingCopy(launchConfiguration);
		return launchConfigurationWC;
	}

	/**
	 * Returns the configuration itself when it is already a working copy; otherwise it creates a
	 * new one, or returns null if that throws CoreException.
	 */
	public static ILaunchConfigurationWorkingCopy getWorkingCopy(
			ILaunchConfiguration configuration) {
		if (configuration.isWorkingCopy())
			return (ILaunchConfigurationWorkingCopy) configuration;
		try {
			return configuration.getWorkingCopy();
		} catch (CoreException e) {
			return null;
		}
	}

	/**
	 * Each branch maps one widget to one string attribute. Without a working copy it returns
	 * early, so edits made then are not recorded. The final updateLaunchConfigurationDialog call
	 * makes the dialog re-run isValid and refresh.
	 */
	public void dialogFieldChanged(DialogField theField) {
		if (getWorkingCopy() == null)
			return;
		if (theField == profileFromDF) {
			StringBuilder builder = new StringBuilder();
			// Each root method is written as its toString plus a newline; for example, two methods
			// become "a\nb\n", which RootMethodDialogField.getElements splits back when loading.
			for (Iterator iterator = profileFromDF.getElements().iterator(); iterator
					.hasNext();) {
				RootMethodDialogField.MethodContainer container = (RootMethodDialogField.MethodContainer) iterator
						.next();
				builder.append(container.toString());
				builder.append("\n"); //$NON-NLS-1$
			}
			launchConfigurationWC
					.setAttribute(
							"ProfilerCPUSettings_root_classes", //$NON-NLS-1$
							builder.toString());
		} else if (theField == newRunnablesDF) {
			setBooleanProperty("ProfilerCPUSettings_profile_runnables", //$NON-NLS-1$
					newRunnablesDF);
		} else if (theField == filterTypeDF) {
			// Radio 0 maps to "2" and radio 1 to "1", matching the modulo decoding in
			// transferSettings.
			launchConfigurationWC.setAttribute(
					"ProfilerCPUSettings_filter_type", //$NON-NLS-1$
					Integer.toString(filterTypeDF.isSelected(0) ? 2 : 1));
		} else if (theField == filterValueDF) {
			launchConfigurationWC
					.setAttribute(
							"ProfilerCPUSettings_filter_value", //$NON-NLS-1$
							filterValueDF.getText());
		} else if (theField == profileGCDF) {
			// Creation-and-collection maps to mode "4"; creation only maps to "2".
			launchConfigurationWC.setAttribute(
					"ProfilerMemorySettings_mode", //$NON-NLS-1$
					Integer.toString(profileGCDF.isSelected(1) ? 4 : 2));
		} else if (theField == stackTraceDF) {
			// Clearing the checkbox disables the depth radios and the frame text. The text is
			// enabled only when tracing is on and the limit radio is chosen.
			boolean selected = stackTraceDF.isSelected();
			stackTraceDepthDF.setEnabled(selected);
			framesDF.setEnabled(selected && stackTraceDepthDF.isSelected(1));
			handleStackTraceDepth(selected);
		} else if (theField == stackTraceDepthDF) {
			framesDF.setEnabled(stackTraceDepthDF.isSelected(1));
			// The depth radios can only be changed while tracing is enabled, so tracing is taken
			// as on here.
			handleStackTraceDepth(true);
		} else if (theField == framesDF) {
			handleStackTraceDepth(true);
		} else if (theField == allocationsDF) {
			launchConfigurationWC
					.setAttribute(
							"ProfilerMemorySettings_track_every", //$NON-NLS-1$
							allocationsDF.getText());
		} else if (theField == trackingDF) {
			// Full timing writes "0" and sampled writes "1"; the interval text is editable only in
			// sampled mode.
			boolean cpuInstrFull = trackingDF.isSelected(0);
			launchConfigurationWC
					.setAttribute(
							"profiler.settings.cpu.profiling.type", cpuInstrFull ? "0" : "1"); //$NON-NLS-1$ //$NON-NLS-2$
			samplingDF.setEnabled(!cpuInstrFull);
		} else if (theField == samplingDF) {
			launchConfigurationWC
					.setAttribute("profiler.settings.sampling.interval", //$NON-NLS-1$
							samplingDF.getText());
		} else if (theField == schemeDF) {
			// Example: the third item, total, has index 2 and is stored as "3".
			launchConfigurationWC.setAttribute("profiler.settings.instr.scheme", //$NON-NLS-1$
					Integer.toString(schemeDF.getSelectionIndex() + 1));
		} else if (theField == frameworkDF) {
			setBooleanProperty("profiler.settings.profile.underlying.framework", //$NON-NLS-1$
					frameworkDF);
		} else if (theField == invokeDF) {
			setBooleanProperty("profiler.settings.instrument.method.invoke", //$NON-NLS-1$
					invokeDF);
		} else if (theField == getsetDF) {
			setBooleanProperty("profiler.settings.istrument.getter.setter.methods", //$NON-NLS-1$
					getsetDF);
		} else if (theField == emptyDF) {
			setBooleanProperty("profiler.settings.instrument.empty.methods", //$NON-NLS-1$
					emptyDF);
		} else if (theField == sleepDF) {
			setBooleanProperty("profiler.settings.cpu.exclude.wait.time", sleepDF); //$NON-NLS-1$
		} else if (theField == limitDF) {
			// Example: text "8" with the box cleared is stored as "-8", and with the box checked
			// as "8"; empty text stays empty, so no sign is added.
			String nThreads = nThreadsDF.getText();
			// A negative limit keeps the value while marking the limit as disabled
			if (!Util.isNullOrEmpty(nThreads) && !limitDF.isSelected()) {
				nThreads = "-" + nThreads; //$NON-NLS-1$
			}
			launchConfigurationWC
					.setAttribute(
							"profiler.settings.n.profiled.threads.limit", nThreads); //$NON-NLS-1$
		} else if (theField == nThreadsDF) {
			// Writes the typed text as it is, without the sign the limit checkbox branch applies.
			launchConfigurationWC.setAttribute(
					"profiler.settings.n.profiled.threads.limit", nThreadsDF.getText()); //$NON-NLS-1$
		}
		updateLaunchConfigurationDialog();
	}

	/**
	 * Stores the checkbox state as the string "true" or "false", keeping every profiler attribute
	 * a string for the copy into the properties file.
	 */
	private void setBooleanProperty(String property,
			SelectionButtonDialogField df) {
		launchConfigurationWC.setAttribute(property,
				Boolean.toString(df.isSelected()));
	}

	/**
	 * With tracing on, stacktraces is "-1", and depth is "-1" for full depth or the frame text
	 * (for example "10") when limited. With tracing off, both are "0".
	 */
	private void handleStackTraceDepth(boolean traceEnabled) {
		launchConfigurationWC.setAttribute(
				"ProfilerMemorySettings_stacktraces", //$NON-NLS-1$
				traceEnabled ? "-1" : "0"); //$NON-NLS-1$//$NON-NLS-2$
		launchConfigurationWC
				.setAttribute(
						"profiler.settings.obj.alloc.stack.sampling.depth", traceEnabled ? //$NON-NLS-1$
								stackTraceDepthDF.isSelected(0) ? "-1" //$NON-NLS-1$
										: framesDF.getText() : "0"); //$NON-NLS-1$
	}

	/**
	 * Reads the XML properties format. It returns null when the path is missing, is not a regular
	 * file, or cannot be parsed; the streams are closed in the finally block either way.
	 */
	public static Properties loadProperties(File file) {
		if (file.exists() && file.isFile()) {
			InputStream is = null;
			BufferedInputStream bis = null;
			try {
				is = new FileInputStream(file);
				bis = new BufferedInputStream(is);
				Properties properties = new Properties();
				properties.loadFromXML(bis);
				return properties;
			} catch (Exception e) {
				VisualVMCore.getDefault().log("Error loading properties", e); //$NON-NLS-1$
			} finally {
				try {
					if (bis != null) {
						bis.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (Exception e) {
					VisualVMCore.getDefault().log("Problem closing input stream", e); //$NON-NLS-1$
				}
			}
		}
		return null;
	}

	/**
	 * Adds mode "0" (the performance page) to the caller's Properties when it is missing, then
	 * writes XML; failures are logged and not thrown.
	 */
	public static void storeProperties(Properties properties, File file) {
		if (properties.getProperty("myeclipse.profiling.mode") == null) { //$NON-NLS-1$
			properties.setProperty("myeclipse.profiling.mode", "0"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		OutputStream os = null;
		BufferedOutputStream bos = null;
		try {
			os = new FileOutputStream(file);
			bos = new BufferedOutputStream(os);
			properties.storeToXML(os, null);
		} catch (Exception e) {
			VisualVMCore
					.getDefault()
					.log("Error storing properties", e); //$NON-NLS-1$
		} finally {
			try {
				if (bos != null) {
					bos.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				VisualVMCore.getDefault().log("Problem closing output stream", e); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Clears any earlier error first, then checks only the page shown in the folder, so invalid
	 * text on the hidden page does not block the dialog.
	 */
	@Override
	public boolean isValid(ILaunchConfiguration launchConfig) {
		setErrorMessage(null);
		if (folder.getSelectionIndex() == 0) {
			// Performance
			if (trackingDF.isSelected(1)
					&& !validateInteger(
							samplingDF,
					    Messages.VisualVMProfileTab_error_sampled_timing_not_integer)) {
				return false;
			}
			// The thread count must be an integer only while the limit checkbox is on.
			if (limitDF.isSelected()
					&& !validateInteger(
							nThreadsDF,
							Messages.VisualVMProfileTab_error_profiled_threads_not_integer)) {
				return false;
			}
		} else {
			// Memory
			if (!validateInteger(
					allocationsDF,
					Messages.VisualVMProfileTab_error_tracked_alloc_not_integer)) {
				return false;
			}
			// The frame count is checked only when tracing is on and the limit radio is chosen.
			if (stackTraceDF.isSelected() && stackTraceDepthDF.isSelected(1)
					&& !validateInteger(
							framesDF,
							Messages.VisualVMProfileTab_error_stack_depth_not_integer)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Uses Integer.parseInt, so empty text or a value outside the int range fails and sets the
	 * given error; a leading sign is accepted.
	 */
	private boolean validateInteger(SimpleStringDialogField field, String error) {
		try {
			Integer.parseInt(field.getText());
		} catch (NumberFormatException e) {
			setErrorMessage(error);
			return false;
		}
		return true;
	}

	/**
	 * Only the first custom button (index 0) does anything; selection and double-click events are
	 * ignored.
	 */
	class RootMethodListAdapter implements IListAdapter {

		public void customButtonPressed(ListDialogField theField, int theIndex) {
			if (theIndex == 0) {
				RootMethodDialogField.PkgClassMethodContentProvider cp = new RootMethodDialogField.PkgClassMethodContentProvider();
				RootMethodDialogField.RootSelectionDialog dialog = new RootMethodDialogField
						.RootSelectionDialog(null, cp);
				Set pluginSet = null;
				// With a Java project, the dialog browses that project. Without one, it browses
				// the whole workspace Java model, filtered by the plugin set taken from the launch
				// configuration; that set stays null if the lookup fails.
				boolean projectCentric = profileFromDF.jProject != null;
				// Without a project, restrict the selection to the selected workspace plugins
				if (!projectCentric) {
					try {
						pluginSet = ProfileUtil
								.getSelectedWorkspacePlugins(launchConfiguration);
					} catch (CoreException ex) {
					    VisualVMCore.getDefault().log(
					    		"Could not obtain list of workspace plugins", //$NON-NLS-1$
					    		ex);
					}
				}
				dialog.setInput(projectCentric ? profileFromDF.jProject
						: JavaCore.create(Util.getWorkspaceRoot()));
				dialog.addFilter(new RootMethodDialogField.PluginProjectFilter(
						new Class[] { IJavaElement.class,
								ClassPathContainer.class }, pluginSet));
				// Only a confirmed dialog adds the chosen method container to the list.
				if (dialog.open() == Dialog.OK) {
					profileFromDF.addElement(dialog.getMethodContainer());
				}
			}
		}

		public void selectionChanged(ListDialogField theField) {
		}

		public void doubleClicked(ListDialogField theField) {
		}
	}

	/**
	 * A radio group in which the button at position index gets an inline text field and an
	 * optional trailing label, while every other button is padded with two empty cells. This keeps
	 * each row three cells wide, matching the three columns both callers pass.
	 */
	static class TextRadioButtonDialogField extends
			SelectionButtonDialogFieldGroup {
		SimpleStringDialogField stringDF;
		private String postLabel;
		private IDialogFieldListener listener;
		/**
		 * Defaults: the text follows button 1 and is about four characters wide; a width of -1
		 * makes the text and group fill horizontally.
		 */
		private int index = 1;
		private int width = 4;

		public TextRadioButtonDialogField(String[] theButtonNames, int theColumns,
				String postLabel, IDialogFieldListener listener) {
			super(SWT.RADIO, theButtonNames, theColumns);
			this.postLabel = postLabel;
			this.listener = listener;
		}

		/**
		 * Takes effect only if called before the buttons are built, because createSelectionButton
		 * reads these values then.
		 */
		public void setTextIndexWidth(int index, int width) {
			this.index = index;
			this.width = width;
		}

		@Override
		public Composite getSelectionButtonsGroup(Composite parent) {
			Composite group = super.getSelectionButtonsGroup(parent);
			GridLayout layout = (GridLayout) group.getLayout();
			// Turns off equal column widths so that the radio label, text and trailing label can
			// have different widths.
			layout.makeColumnsEqualWidth = false;
			if (width == -1) {
				GridData gd = new GridData(GridData.FILL_HORIZONTAL);
				group.setLayoutData(gd);
			}
			return group;
		}

		@Override
		protected Button createSelectionButton(int index, Composite group,
				SelectionListener listener) {
			Button button = super.createSelectionButton(index, group, listener);
			// The parameter index shadows the field, so this.index is the configured text
			// position; for example, with index 1, button 0 gets two empty cells and button 1 gets
			// the text.
			if (index != this.index) {
				DialogField.createEmptySpace(group, 2);
			} else {
				// The button at the text index gets an inline text field
				stringDF = new SimpleStringDialogField();
				Text textControl = stringDF.getTextControl(group);
				GridData gd;
				if (width != -1) {
					gd = new GridData();
					gd.widthHint = new PixelConverter(textControl)
							.convertWidthInCharsToPixels(width);
				} else {
					gd = new GridData(GridData.FILL_HORIZONTAL);
				}

				textControl.setLayoutData(gd);
				if (postLabel != null) {
					stringDF.setLabelText(postLabel);
					stringDF.getLabelControl(group);
				}
				// The text field reports to the outer listener directly, so the tab sees
				// samplingDF or framesDF itself rather than this group.
				stringDF.setDialogFieldListener(this.listener);
			}
			return button;
		}
	}

}
