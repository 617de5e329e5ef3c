/*
 * Holds one string fixed at construction and answers substring checks against it.
 */
package com.prirarix.riip.core.misc;

@Deprecated
public class CommandResultText {
	
    private String text;

	
	public CommandResultText(String text) {
        this.text = text;
    }

	
    /**
     * Delegates to String.contains, so a null text throws NullPointerException.
     */
    public boolean contains(String str) {
        return text.contains(str);
    }
	
	
	public String extractTable() {

		return null;
	}
	
}
