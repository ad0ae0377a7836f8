/*
 * Running a sheet inside a Computation service: start and stop take the channel, sample takes in
 * received data, compute reevaluates cells and publish sends results. Values and names are read by
 * cell name.
 */
package com.zentevo.services.computation;

import com.zentevo.data.IData;
import com.zentevo.orb.space.IChannel;

import java.util.Set;

public interface ISpreadSheetRuntime
{
	public void setComputation(Computation computation);

	public void start(IChannel channel);

	public void stop(IChannel channel);

	public void sample();

	public void compute() throws SpreadsheetException;

	public void publish(IChannel channel);

	public IData getValue(String cellName) throws SpreadsheetException;

	public Set getCellNames();
}
