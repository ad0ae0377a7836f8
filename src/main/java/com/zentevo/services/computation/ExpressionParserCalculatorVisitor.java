/*
 * Evaluates a formula's tree by recursion, with one visit per node kind. Arithmetic reads each
 * operand through Data.getFloat and returns a new float Data. Integer literals become floats,
 * strings become string Data, and a variable returns the Data its named object holds now.
 */
package com.zentevo.services.computation;

import com.zentevo.data.Data;

/**
 * Computes a formula : every visit gives a Data.
 */
public class ExpressionParserCalculatorVisitor implements ExpressionParserVisitor
{
	private SpreadSheet spreadSheet;

	public ExpressionParserCalculatorVisitor(SpreadSheet spreadSheet)
	{
		this.spreadSheet = spreadSheet;
	}

	private float operand(SimpleNode node, int i, Object data)
	{
		return ((Data) node.jjtGetChild(i).jjtAccept(this, data)).getFloat();
	}

	private Data number(float value)
	{
		Data result = new Data();
		result.setFloat(value);
		return result;
	}

	public Object visit(SimpleNode node, Object data)
	{
		// Each node of a formula has its own visit
		return null;
	}

	public Object visit(SSAdd node, Object data)
	{
		return number(operand(node, 0, data) + operand(node, 1, data));
	}

	public Object visit(SSSub node, Object data)
	{
		return number(operand(node, 0, data) - operand(node, 1, data));
	}

	public Object visit(SSMul node, Object data)
	{
		return number(operand(node, 0, data) * operand(node, 1, data));
	}

	public Object visit(SSDiv node, Object data)
	{
		// This is float division, because literals are already floats: 1 / 2 gives 0.5, and
		// dividing by zero gives an infinity or NaN instead of throwing.
		return number(operand(node, 0, data) / operand(node, 1, data));
	}

	public Object visit(SSNeg node, Object data)
	{
		return number(-operand(node, 0, data));
	}

	public Object visit(SSInteger node, Object data)
	{
		return number(((Integer) node.jjtGetValue()).floatValue());
	}

	public Object visit(SSVariable node, Object data)
	{
		// Looks the object up by the resolved name that setFormula stored in the node.
		return spreadSheet.getReferencedObject((String) node.jjtGetValue()).getValue();
	}

	public Object visit(SSString node, Object data)
	{
		Data result = new Data();
		result.setString((String) node.jjtGetValue());
		return result;
	}
}
