/*
 * Base of everything a formula names: a name, a current Data (a fresh one at first) and the cells
 * whose formulas name it. When the value changes, updateReferencing flags those cells so that
 * their next compute reevaluates; Cell.compute and SubscribedData.sample both call it.
 */
package com.zentevo.services.computation;

import com.zentevo.data.Data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

/**
 * What a formula can name : a cell or a subscribed data.
 */
public class ReferencedObject
{
	protected String name;
	protected SpreadSheet spreadSheet;
	protected Data value;
	protected Vector referencing; // Cell

	public ReferencedObject(String name, SpreadSheet spreadSheet)
	{
		this.name = name;
		this.spreadSheet = spreadSheet;
		value = new Data();
		referencing = new Vector();
	}

	public String getName()
	{
		return name;
	}

	public Data getValue()
	{
		return value;
	}

	/**
	 * Duplicates are skipped by identity, since equals is not overridden, so buildReferences can
	 * run again without adding a cell twice.
	 */
	public void addReferencing(Cell cell)
	{
		if (!referencing.contains(cell))
			referencing.addElement(cell);
	}

	protected void updateReferencing()
	{
		int s = referencing.size();
		for (int c = 0; c < s; c++)
			((Cell) referencing.elementAt(c)).toUpdate = true;
	}

	public String printReferencing()
	{
		return referencing.toString();
	}

	/**
	 * Only the name is written; value and referencing are not.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeUTF(name);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		name = in.readUTF();
	}

	public String toString()
	{
		return name;
	}
}
