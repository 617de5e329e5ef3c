/*
 * Maps text to a DeviceType for data binding, the reverse of DeviceTypeToStringConverter.
 */
package com.prirarix.rcp.common.databinding.converter;

import com.prirarix.riip.plugin.domain.enums.DeviceType;

import org.eclipse.core.databinding.conversion.IConverter;

public class StringToDeviceTypeConverter implements IConverter {

	@Override
	public Object getFromType() {
		return String.class;
	}

	@Override
	public Object getToType() {
		return DeviceType.class;
	}

	@Override
	public Object convert(Object fromObject) {
		String str = (String)fromObject;
		// DeviceType.get decides which value a string maps to and what unknown text gives.
		return DeviceType.get(str);
	}

}
