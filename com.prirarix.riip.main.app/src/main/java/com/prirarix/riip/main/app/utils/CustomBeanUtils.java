/*
 * Copies bean properties by name from one object to an object of any class, one property at a
 * time. A property is copied only when the source can read it, the target can write it, and the
 * source type is assignable to the target type.
 */
package com.prirarix.riip.main.app.utils;

import java.beans.PropertyDescriptor;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.ClassUtils;

/**
 * 在两个不同类的bean之间复制同名属性（例如TaskResult到LogResult），
 * 只复制类型相容的属性，不做类型转换，值为null的日期等属性也照样复制
 */
public class CustomBeanUtils {

	/**
	 * 把orig中可读的属性复制到dest中同名、可写、类型相容的属性
	 *
	 * @param dest 目标bean
	 * @param orig 源bean
	 */
	public static void copyProperties(Object dest, Object orig) throws Exception {
		for (PropertyDescriptor origDescriptor : PropertyUtils.getPropertyDescriptors(orig)) {
			String name = origDescriptor.getName();
			if (!PropertyUtils.isReadable(orig, name) || !PropertyUtils.isWriteable(dest, name)) {
				continue;
			}
			Class<?> destType = PropertyUtils.getPropertyType(dest, name);
			// Autoboxing counts, so an int source fills an Integer target and the reverse. A
			// String source is skipped for a Date target rather than converted.
			if (ClassUtils.isAssignable(origDescriptor.getPropertyType(), destType, true)) {
				PropertyUtils.setSimpleProperty(dest, name, PropertyUtils.getSimpleProperty(orig, name));
			}
		}
	}
}
