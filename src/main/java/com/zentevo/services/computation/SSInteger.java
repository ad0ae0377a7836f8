/*
 * Integer literal leaf. Its values sit in one static table shared by every SSInteger node, and a
 * serialized node holds only its index into it, so the table itself goes out and comes back
 * through the static writeExternal and readExternal.
 */
package com.zentevo.services.computation;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Vector;

public class SSInteger extends TokenNode
{
	private static Vector tokens = new Vector(); // values of the SSInteger nodes

	public SSInteger(int id)
	{
		super(id);
	}

	protected Vector tokens()
	{
		return tokens;
	}

	public static void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeObject(tokens);
	}

	public static void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		tokens = (Vector) in.readObject();
	}

	public Object jjtAccept(ExpressionParserVisitor visitor, Object data)
	{
		return visitor.visit(this, data);
	}
}
