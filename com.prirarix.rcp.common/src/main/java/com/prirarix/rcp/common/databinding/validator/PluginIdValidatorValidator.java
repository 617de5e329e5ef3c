/*
 * Accepts a plugin id only when the PluginLoader singleton finds a plugin with that id, and
 * returns an error status otherwise.
 */
package com.prirarix.rcp.common.databinding.validator;

import com.prirarix.riip.plugin.tool.service.PluginLoader;

import org.eclipse.core.databinding.validation.IValidator;
import org.eclipse.core.databinding.validation.ValidationStatus;
import org.eclipse.core.runtime.IStatus;

public class PluginIdValidatorValidator implements IValidator{

	@Override
	public IStatus validate(Object value) {
		// The null test runs first, so the lookup never receives null. An empty string still goes
		// to the lookup.
		if (value == null) {
			return ValidationStatus.error("插件id不能为空");
		}
		String str = (String) value;
		if (PluginLoader.getInstance().getPlugin(str) == null) {
			return ValidationStatus.error("本地插件库中找不到此插件！");
		}
		return ValidationStatus.ok();
	}

}
