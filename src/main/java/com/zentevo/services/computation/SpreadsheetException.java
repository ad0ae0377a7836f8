/*
 * Checked error carrying only a message; setFormula raises it for unparsable formulas and unknown
 * variables.
 */
package com.zentevo.services.computation;

public class SpreadsheetException extends Exception
{
	public SpreadsheetException(String message)
	{
		super(message);
	}
}
