/*
 * Holds the plug-in's translatable texts. When the class is initialized, NLS fills each public
 * static String field from the key of the same name in the messages bundle. The prefix before the
 * first underscore groups the fields by the dialog, tab or class that shows them. The tests match
 * widget titles, button texts and tab messages against these fields, so they serve for lookup as
 * well as display.
 */
package com.privavik.eclipse.visualvm;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    /**
     * Base name of the properties bundle, resolved by NLS for the current locale.
     */
    private static final String BUNDLE_NAME = "com.privavik.eclipse.visualvm.messages"; //$NON-NLS-1$

    /**
     * The tests find the prompt's shell by this title and its widgets by the radio, check box and
     * link texts. click acts on every widget that matches, so these texts need to differ within
     * the prompt.
     */
    public static String ProfileModeSelectionDialog_dialog_title_profile_mode;
    public static String ProfileModeSelectionDialog_label_prompt_configuration;
    public static String ProfileModeSelectionDialog_label_select_mode;
    public static String ProfileModeSelectionDialog_link_change_profile;
    public static String ProfileModeSelectionDialog_radio_memory;
    public static String ProfileModeSelectionDialog_radio_performance;
    public static String ProfileUtil_dialog_message_client_application;
    public static String ProfileUtil_dialog_title_incompatible_jdk;
    public static String ProfileUtil_dialog_title_incompatible_jre;
    public static String ProfileUtil_error_jdk_notset;
    public static String ProfileUtil_error_no_visualVM;
    public static String ProfileUtil_error_select_higher_jdk;
    public static String RootMethodDialogField_button_add;
    public static String RootMethodDialogField_button_remove;
    public static String RootMethodDialogField_dialog_message;
    public static String RootMethodDialogField_dialog_title;
    /**
     * A pattern with one argument, which is filled by MessageFormat with
     * ProfileUtil_dialog_message_client_application.
     */
    public static String VisualVMJRETab_info_vvm_requires_1_6_0_07;
    public static String VisualVMProfileTab_combo_label_scheme;
    /**
     * The profile tab's validation errors, one per numeric field. For example, the
     * tracked-allocation text is shown for a non-integer allocation count.
     */
    public static String VisualVMProfileTab_error_profiled_threads_not_integer;
    public static String VisualVMProfileTab_error_sampled_timing_not_integer;
    public static String VisualVMProfileTab_error_stack_depth_not_integer;
    public static String VisualVMProfileTab_error_tracked_alloc_not_integer;
    public static String VisualVMProfileTab_label_eager;
    public static String VisualVMProfileTab_label_exclude_time;
    public static String VisualVMProfileTab_label_frames;
    public static String VisualVMProfileTab_label_instrument_empty;
    public static String VisualVMProfileTab_label_instrument_get_set;
    public static String VisualVMProfileTab_label_instrument_method;
    public static String VisualVMProfileTab_label_lazy;
    public static String VisualVMProfileTab_label_limit_stack;
    public static String VisualVMProfileTab_label_limit_threads;
    public static String VisualVMProfileTab_label_new_threads;
    public static String VisualVMProfileTab_label_object_allocation;
    public static String VisualVMProfileTab_label_profile_from;
    public static String VisualVMProfileTab_label_profile_startup;
    public static String VisualVMProfileTab_label_stack_depth;
    public static String VisualVMProfileTab_label_stack_trace;
    public static String VisualVMProfileTab_label_text_profile;
    public static String VisualVMProfileTab_label_total;
    public static String VisualVMProfileTab_label_track;
    public static String VisualVMProfileTab_label_tracking;
    public static String VisualVMProfileTab_radio_creation;
    public static String VisualVMProfileTab_radio_creation_collection;
    public static String VisualVMProfileTab_radio_dont_profile_classes;
    public static String VisualVMProfileTab_radio_label_ms;
    public static String VisualVMProfileTab_radio_profile_classes;
    public static String VisualVMProfileTab_radio_tree;
    public static String VisualVMProfileTab_radio_tree_timing;
    public static String VisualVMProfileTab_text_group_instrumentation;
    public static String VisualVMProfileTab_text_group_methods;
    public static String VisualVMProfileTab_text_group_threads;
    public static String VisualVMProfileTab_text_tab_memory;
    public static String VisualVMProfileTab_text_tab_performance;
    public static String VisualVMProfileTab_tooltip_package_information;
    public static String VisualVMProfileTab_tooltip_selection_profiling;

    static {
        // Runs once, when the class loads. NLS sets the fields by reflection, so they stay public,
        // static and non-final.
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    /**
     * Private, since the class only carries static fields.
     */
    private Messages() {
    }
}
