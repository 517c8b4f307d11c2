package com.privavik.eclipse.visualvm.ui;

import com.privavik.eclipse.visualvm.Messages;
import com.privavik.eclipse.visualvm.ProfileUtil;

import java.text.MessageFormat;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.debug.ui.launchConfigurations.JavaJRETab;

/**
 * The JRE tab of the profile launch: it tells, as an information message, when the selected JRE
 * is older than VisualVM needs; the launch delegate stops such a launch itself.
 */
public class VisualVMJRETab extends JavaJRETab {

	/**
	 * The JRE tab clears the message on every check, so a compatible JRE leaves none.
	 */
	@Override
	public boolean isValid(ILaunchConfiguration config) {
		boolean valid = super.isValid(config);
		// Only a JRE the superclass already accepts is tested, and the returned result is not
		// changed, so this message never blocks the launch.
		if (valid && !ProfileUtil.testJava6JRE(config, null, true)) {
			setMessage(MessageFormat.format(
					Messages.VisualVMJRETab_info_vvm_requires_1_6_0_07,
					Messages.ProfileUtil_dialog_message_client_application));
		}
		return valid;
	}
}
