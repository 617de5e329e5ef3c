/*
 * Keeps a DeviceVo in a JFace viewer only when it matches every part of a DeviceSearchParam,
 * ignoring case. The customer name, region, type label, name and IP must each contain their search
 * text, and at least one of six other values must contain the "others" text. setSearchParam turns
 * the text fields into patterns once, and select and matchOthers then test them with
 * String.matches.
 */
package com.prirarix.riip.main.app.ui.viewercomponents.devicevo;

import com.prirarix.riip.main.app.dto.DeviceSearchParam;
import com.prirarix.riip.main.app.dto.DeviceVo;
import com.prirarix.riip.main.app.utils.StringEscapeUtils;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class DeviceVoFilter extends ViewerFilter {

	private DeviceSearchParam searchParam;

	/**
	 * Stores the given object and rewrites its six text fields in place into "(?i).*...*"
	 * patterns. This changes the caller's object, and passing the same object again would wrap its
	 * patterns a second time.
	 */
	public void setSearchParam(DeviceSearchParam searchParam) {

		this.searchParam = searchParam;
		this.searchParam.setCustomerName("(?i).*" + StringEscapeUtils.escapeRegex(this.searchParam.getCustomerName()) + ".*");
		this.searchParam.setRegion("(?i).*" + StringEscapeUtils.escapeRegex(this.searchParam.getRegion()) + ".*");
		this.searchParam.setTypeName("(?i).*" + StringEscapeUtils.escapeRegex(this.searchParam.getTypeName()) + ".*");
		this.searchParam.setName("(?i).*" + StringEscapeUtils.escapeRegex(this.searchParam.getName()) + ".*");
		this.searchParam.setIp("(?i).*" + StringEscapeUtils.escapeRegex(this.searchParam.getIp()) + ".*");
		this.searchParam.setOthers("(?i).*" + StringEscapeUtils.escapeRegex(this.searchParam.getOthers()) + ".*");
	}

	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (searchParam == null) {
			return true;
		}

		DeviceVo deviceVo = (DeviceVo) element;

		// Find a matched device for ui 
		if (deviceVo.getIp() != null && deviceVo.getCustomerName().matches(searchParam.getCustomerName())
				&& deviceVo.getRegion().matches(searchParam.getRegion())
				&& deviceVo.getType().getText().matches(searchParam.getTypeName())
				&& deviceVo.getName().matches(searchParam.getName()) && deviceVo.getIp().matches(searchParam.getIp())
				&& matchOthers(deviceVo, searchParam.getOthers())) {

			return true;
		}

		return false;
	}

	/**
	 * Returns true if the plugin id, protocol, port as decimal text (502 gives "502"), model,
	 * vendor id or state label matches.
	 */
	boolean matchOthers(DeviceVo deviceVo, String others) {

		if (deviceVo.getPluginId().matches(others) || deviceVo.getProtocol().matches(others)
				|| Integer.toString(deviceVo.getPort()).matches(others) || deviceVo.getModel().matches(others)
				|| deviceVo.getVendorId().matches(others) || deviceVo.getState().getText().matches(others)) {
			return true;
		}
		return false;
	}

}
