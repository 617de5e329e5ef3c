/*
 * Keeps a Customer in a JFace viewer when the text given to setSearchText occurs, ignoring case,
 * in any of seven text fields; before setSearchText is called, every customer passes.
 */
package com.prirarix.riip.main.app.ui.viewercomponents.customer;

import com.prirarix.riip.main.app.domain.Customer;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

import java.util.regex.Pattern;

public class CustomerFilter extends ViewerFilter {

	private String searchString;

	/**
	 * Wrapping the quoted text in ".*" lets String.matches, which must match the whole value, act
	 * as a substring test: "ab" matches "xABy", and empty text matches every value.
	 */
	public void setSearchText(String s) {
		// Search must be a substring of the existing value
		this.searchString = "(?i).*" + Pattern.quote(s) + ".*";
	}

	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (searchString == null || searchString.length() == 0) {
			return true;
		}

		Customer customer = (Customer) element;
		if (customer.getArchiveId().matches(searchString)) {
			return true;
		}
		if (customer.getName().matches(searchString)) {
			return true;
		}

		if (customer.getType().matches(searchString)) {
			return true;
		}
		if (customer.getContactPerson().matches(searchString)) {
			return true;
		}
		if (customer.getContactPersonPhone().matches(searchString)) {
			return true;
		}
		if (customer.getContactPersonRole().matches(searchString)) {
			return true;
		}
		if (customer.getProvince().matches(searchString)) {
			return true;
		}

		return false;
	}
}
