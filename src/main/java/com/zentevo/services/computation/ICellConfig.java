/*
 * What configuring code may do with a cell: set its formula, read its level and write it out.
 */
package com.zentevo.services.computation;

import java.io.IOException;
import java.io.ObjectOutput;

public interface ICellConfig
{
	public void setFormula(String formula) throws SpreadsheetException;

	public int getLevel();

	public void writeExternal(ObjectOutput out) throws IOException;
}
