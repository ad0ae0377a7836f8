package com.zentevo.services.computation;

import java.util.Vector;

/**
 * Leaf node whose value enters the token table of its kind.
 */
public abstract class TokenNode extends SimpleNode
{
	public TokenNode(int id)
	{
		super(id);
	}

	protected abstract Vector tokens();

	public void jjtSetValue(Object value)
	{
		super.jjtSetValue(value);
		// Equal values share one entry and one index.
		if (!tokens().contains(value))
			tokens().addElement(value);
	}

	public int getTokenIndex()
	{
		// Gives -1 when the value is not in the table.
		return tokens().indexOf(value);
	}

	public void setTokenIndex(int index)
	{
		value = tokens().elementAt(index);
	}
}
