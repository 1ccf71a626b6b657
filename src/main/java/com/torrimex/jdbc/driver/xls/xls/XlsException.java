/*
 * Checked exception of the driver's workbook parts; SharedString.write wraps whatever failed while
 * the part was written in it.
 */
package com.torrimex.jdbc.driver.xls.xls;

public class XlsException extends Exception {

	private static final long serialVersionUID = 1L;

	public XlsException(Throwable cause) {
		super(cause);
	}
}
