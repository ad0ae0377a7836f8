/*
 * Holds one formula's parse tree and keeps it in step with the sheet. setFormula parses the
 * formula, resolves and checks each variable, then buildReferences links the cell to the objects
 * it names and sets its level. compute evaluates only while toUpdate is set, then flags the cells
 * that name this one. The tree is written in prefix order and read back through the shared static
 * visitor.
 */
package com.zentevo.services.computation;

import com.zentevo.data.Data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.util.Vector;

public class Cell extends ReferencedObject implements ICellConfig, ICellRuntime
{
	private static ExpressionParserDeserializeVisitor serializeVisitor;
	/**
	 * Set by ReferencedObject.updateReferencing; it starts true so the first compute always
	 * evaluates.
	 */
	boolean toUpdate;
	private SimpleNode formula;
	private Vector referenced; // ReferencedObject
	/**
	 * 0 when only subscribed data is named, else one above the highest named cell: in the tests a,
	 * on plc.line1.temp, is 0 and b, on a, is 1.
	 */
	private int level;

	public Cell(String name, SpreadSheet spreadSheet)
	{
		super(name, spreadSheet);
		toUpdate = true;
		referenced = new Vector();
	}

	public static void setSerializeVisitor(ExpressionParserDeserializeVisitor visitor)
	{
		serializeVisitor = visitor;
	}

	public void setFormula(String formula) throws SpreadsheetException
	{
		try
		{
			this.formula = new ExpressionParser(new StringReader(formula)).Expression();
		}
		catch (ParseException ex)
		{
			// Token errors such as "2 # 3" surface the same way as parse errors such as "2 +",
			// with the parser's message.
			throw new SpreadsheetException(ex.getMessage());
		}
		catch (TokenMgrError ex)
		{
			throw new SpreadsheetException(ex.getMessage());
		}
		Vector variables = new Vector();
		findVariables(this.formula, variables);
		int s = variables.size();
		for (int c = 0; c < s; c++)
		{
			SSVariable node = (SSVariable) variables.elementAt(c);
			String variable = (String) node.jjtGetValue();
			String name = spreadSheet.getSynonymous(variable)[1];
			// A cell name needs a cell that already exists, so named cells must be created first.
			// In the tests "calc1.a", "calculation.calc1.a" and "a" all resolve to cell a.
			if (spreadSheet.isCellName(variable))
			{
				if (spreadSheet.getCell(name) == null)
					throw new SpreadsheetException("Unknown variable " + variable);
			}
			else
				spreadSheet.getSubscribed(name);
			node.jjtSetValue(name);
		}
		buildReferences();
	}

	private static void findVariables(SimpleNode node, Vector variables)
	{
		if (node instanceof SSVariable)
			variables.addElement(node);
		int s = node.jjtGetNumChildren();
		for (int c = 0; c < s; c++)
			findVariables((SimpleNode) node.jjtGetChild(c), variables);
	}

	/**
	 * Level uses the named cells' current levels, so their references must be built first.
	 */
	public void buildReferences()
	{
		Vector variables = new Vector();
		findVariables(formula, variables);
		referenced.removeAllElements();
		level = 0;
		int s = variables.size();
		for (int c = 0; c < s; c++)
		{
			ReferencedObject refObj = spreadSheet.getReferencedObject((String) ((SSVariable) variables.elementAt(c)).jjtGetValue());
			if (!referenced.contains(refObj))
				referenced.addElement(refObj);
			refObj.addReferencing(this);
			if (refObj instanceof Cell)
				level = Math.max(level, ((Cell) refObj).getLevel() + 1);
		}
	}

	public void compute()
	{
		if (!toUpdate)
			return;
		toUpdate = false;
		value = (Data) formula.jjtAccept(spreadSheet.getCalculatorVisitor(), null);
		updateReferencing();
		spreadSheet.toPublish(name);
	}

	public int getLevel()
	{
		return level;
	}

	public String printReferenced()
	{
		return referenced.toString();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		super.writeExternal(out);
		writeNode(formula, out);
	}

	// Prefix order : id, then token index or children
	private static void writeNode(SimpleNode node, ObjectOutput out) throws IOException
	{
		// For "1 + a" this writes SSAdd's id and 2, then an id and token index for each leaf. The
		// indexes refer to the static token tables, which are written separately.
		out.writeInt(node.getId());
		if (node instanceof TokenNode)
			out.writeInt(((TokenNode) node).getTokenIndex());
		else
		{
			int s = node.jjtGetNumChildren();
			out.writeInt(s);
			for (int c = 0; c < s; c++)
				writeNode((SimpleNode) node.jjtGetChild(c), out);
		}
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		super.readExternal(in);
		// Reads from the visitor's own stream, which must be this one, and needs the token tables
		// already read.
		formula = serializeVisitor.readNode();
	}
}
