/*
 * Converts a DeviceType value to its display text for data binding, the reverse of
 * StringToDeviceTypeConverter.
 */
package com.prirarix.rcp.common.databinding.converter;

import com.prirarix.riip.plugin.domain.enums.DeviceType;

import org.eclipse.core.databinding.conversion.IConverter;

public class DeviceTypeToStringConverter implements IConverter{

	@Override
	public Object getFromType() {
		return DeviceType.class;
	}

	@Override
	public Object getToType() {
		return String.class;
	}

	@Override
	public Object convert(Object fromObject) {
		DeviceType deviceType = (DeviceType)fromObject;
		// DeviceType's getText supplies the label, and a null input throws NullPointerException
		// here.
		return deviceType.getText();
	}

}
