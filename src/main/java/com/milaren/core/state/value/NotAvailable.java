package com.milaren.core.state.value;

/**
 * this class is used to encapsulate the "Not Available" message.
 */
public class NotAvailable extends SelString {
	private static final String NA_MESSAGE = "Not Available: "; 
	
	public NotAvailable(String ref) {
		// ID and name both get the prefix, so equality follows the ref text.
		super(NA_MESSAGE + ref);
	}
}
