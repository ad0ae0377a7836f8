/*
 * readNode and defaultVisit recurse over the stream. readNode reads an id and builds the node,
 * then accepts itself so that defaultVisit reads the node's token index, or its child count and
 * children. I/O and reflection failures become IllegalStateException, since defaultVisit cannot
 * declare a checked exception.
 */
package com.zentevo.services.computation;

import java.io.IOException;
import java.io.ObjectInput;

/**
 * Reads back a formula's tree as Cell.writeExternal wrote it : id, then token index or children.
 */
public class ExpressionParserDeserializeVisitor extends ExpressionParserDefaultVisitor
{
	private ObjectInput in;

	public ExpressionParserDeserializeVisitor(ObjectInput in)
	{
		this.in = in;
	}

	private int readInt()
	{
		try
		{
			return in.readInt();
		}
		catch (IOException ex)
		{
			throw new IllegalStateException("Can't read formula: " + ex);
		}
	}

	public SimpleNode readNode()
	{
		int id = readInt();
		SimpleNode node;
		try
		{
			// The class is found by name, SS plus the node name for the id, and it must have a
			// constructor taking that id.
			node = (SimpleNode) Class.forName(getClass().getPackage().getName() + ".SS" + ExpressionParserTreeConstants.jjtNodeName[id])
				.getConstructor(new Class[] { int.class }).newInstance(new Object[] { Integer.valueOf(id) });
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("Can't make node " + id + ": " + ex);
		}
		node.jjtAccept(this, null);
		return node;
	}

	public Object defaultVisit(SimpleNode node, Object data)
	{
		if (node instanceof TokenNode)
		{
			((TokenNode) node).setTokenIndex(readInt());
			return data;
		}
		int s = readInt();
		for (int c = 0; c < s; c++)
		{
			SimpleNode child = readNode();
			child.jjtSetParent(node);
			node.jjtAddChild(child, c);
		}
		return data;
	}
}
