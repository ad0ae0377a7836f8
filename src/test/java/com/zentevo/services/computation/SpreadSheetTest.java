/*
 * Drives a SpreadSheet directly, with no service or channel, to check evaluation order, skipping
 * of unchanged cells, forced recompute and refused configuration.
 */
package com.zentevo.services.computation;

import static org.junit.Assert.*;

import com.zentevo.data.Data;
import com.zentevo.data.IData;

import org.junit.Test;

public class SpreadSheetTest
{
	/**
	 * Does what the channel and service threads would: update stores the value, then sample makes
	 * it current and flags the cells that name it.
	 */
	private static void receive(SpreadSheet sheet, String name, float value)
	{
		Data data = new Data();
		data.setFloat(value);
		sheet.getSubscribed(name).update(data);
		sheet.sample();
	}

	@Test
	public void computesInOrderAndOnlyWhenSomethingChanged() throws Exception
	{
		SpreadSheet sheet = new SpreadSheet();
		sheet.setInstance("calc1");
		ICellConfig b = sheet.createCell("b");
		sheet.createCell("a").setFormula("plc.line1.temp * 2");
		// With a = 20: 14 - (-0.5) + 20 - 20 + 20 = 34.5. The three spellings of a resolve to one
		// reference, as the toString check below shows.
		b.setFormula("2 * (3 + 4) - -1 / 2 + calc1.a - calculation.calc1.a + a");
		sheet.createCell("t").setFormula("\"on\"");
		// other.x names no cell of calc1, so it becomes subscribed data "calculation.other.x".
		sheet.createCell("o").setFormula("other.x");
		sheet.orderCells();
		receive(sheet, "plc.line1.temp", 10);
		sheet.compute();
		assertEquals(34.5f, sheet.getValue("b").getFloat(), 0);
		assertEquals("on", sheet.getValue("t").getString());
		assertTrue(sheet.getCellNames().contains("calculation.other.x"));
		assertTrue(sheet.toString(true).contains("b  level=1, value=34.5\n referenced: [a]\n referencing: []\n"));

		IData before = sheet.getValue("b");
		// Nothing was received, so compute keeps b's Data object.
		sheet.sample();
		sheet.compute();
		assertSame(before, sheet.getValue("b"));
		receive(sheet, "plc.line1.temp", 20);
		sheet.compute();
		assertEquals(54.5f, sheet.getValue("b").getFloat(), 0);

		before = sheet.getValue("b");
		// forceCumpute(true) makes compute reevaluate b although nothing changed.
		sheet.forceCumpute(true);
		sheet.compute();
		sheet.compute();
		assertNotSame(before, sheet.getValue("b"));
	}

	@Test
	public void refusesBadConfiguration() throws Exception
	{
		SpreadSheet sheet = new SpreadSheet();
		sheet.setInstance("calc1");
		ICellConfig a = sheet.createCell("a");
		// A duplicate name is refused, as are "other.a" and "line.one.a". compute still throws at
		// the end though a's formula is valid by then; orderCells is never called here.
		assertThrows(SpreadsheetException.class, () -> sheet.createCell("a"));
		assertThrows(SpreadsheetException.class, () -> sheet.createCell("other.a"));
		assertThrows(SpreadsheetException.class, () -> sheet.createCell("line.one.a"));
		assertThrows(SpreadsheetException.class, () -> a.setFormula("2 +"));
		assertThrows(SpreadsheetException.class, () -> a.setFormula("2 # 3"));
		assertThrows(SpreadsheetException.class, () -> a.setFormula("calc1.zz * 2"));
		a.setFormula("1");
		assertThrows(SpreadsheetException.class, () -> sheet.compute());
	}
}
