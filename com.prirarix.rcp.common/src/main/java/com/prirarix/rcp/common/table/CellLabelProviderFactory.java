/*
 * Holds one shared anonymous StyledCellLabelProvider, built with style flag 16, and returns that
 * same instance on every getStyledCellLabelProvider call.
 */
package com.prirarix.rcp.common.table;

import org.eclipse.jface.viewers.StyledCellLabelProvider;

public class CellLabelProviderFactory extends StyledCellLabelProvider{

	private static final StyledCellLabelProvider styledCellLabelProvider = new StyledCellLabelProvider(16){};

	public static StyledCellLabelProvider getStyledCellLabelProvider() {
		return styledCellLabelProvider;
	}

}
