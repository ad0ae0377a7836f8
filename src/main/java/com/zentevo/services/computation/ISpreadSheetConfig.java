/*
 * Building a sheet: set its instance, create cells, then order them once the formulas are set.
 */
package com.zentevo.services.computation;

public interface ISpreadSheetConfig
{
	public void setInstance(String newInstance);

	public ICellConfig createCell(String cellName) throws SpreadsheetException;

	public void orderCells();
}
