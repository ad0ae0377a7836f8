/*
 * What the running sheet uses of a cell: name, value, recompute and rebuild references.
 */
package com.zentevo.services.computation;

import com.zentevo.data.Data;

public interface ICellRuntime
{
	public String getName();

	public Data getValue();

	public void compute();

	public void buildReferences();
}
