/*
 * Keeps a Plugin in a JFace viewer when the text given to setSearchText occurs, ignoring case, in
 * the model of any of its supported devices.
 */
package com.prirarix.riip.main.app.ui.viewercomponents;

import com.prirarix.riip.plugin.domain.Plugin;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import java.util.regex.Pattern;

public class PluginFilter extends ViewerFilter {

	private String searchString;

	public void setSearchText(String s) {
		// Search must be a substring of the existing value
		this.searchString = "(?i).*" + Pattern.quote(s) + ".*";
	}

	public boolean select(Viewer viewer, Object parentElement, Object element) {
		// Null only before setSearchText is first called, so the viewer then shows every plugin.
		if (searchString == null || searchString.length() == 0) {
			return true;
		}

		Plugin plugin = (Plugin) element;

		boolean flag = plugin.getSupportedDevices().stream().anyMatch(p -> p.getModel().matches(searchString));

		if (flag) {
			return true;
		}

		return false;
	}
}
