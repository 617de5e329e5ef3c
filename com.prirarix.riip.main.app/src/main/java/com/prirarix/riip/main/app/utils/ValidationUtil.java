/*
 * Validates every binding of a data-binding context in the UI-to-model direction, and pushes
 * values into the model only if all of them pass.
 */
package com.prirarix.riip.main.app.utils;

import org.eclipse.core.databinding.Binding;
import org.eclipse.core.databinding.DataBindingContext;
import org.eclipse.core.runtime.IStatus;

/**
 * 数据绑定的校验工具
 */
public class ValidationUtil {

	/**
	 * 校验绑定上下文中的所有绑定（界面到模型方向），界面上会显示每个出错项的提示；
	 * 全部通过时把界面上的值写入模型（包括用户未改动过的预选值）
	 *
	 * @return 全部校验通过返回true，否则false
	 */
	public static boolean validateAll(DataBindingContext bindingContext) {
		boolean valid = true;
		for (Binding binding : bindingContext.getBindings()) {
			// Every binding is validated even after a failure, so all invalid fields show their
			// errors at once, not just the first.
			binding.validateTargetToModel();
			IStatus status = binding.getValidationStatus().getValue();
			if (!status.isOK()) {
				valid = false;
			}
		}
		if (valid) {
			bindingContext.updateModels();
		}
		return valid;
	}
}
