package com.zentevo.services.computation;

import com.zentevo.data.Data;

/**
 * Data of another service, named by its channel topic.
 */
public class SubscribedData extends ReferencedObject
{
	private Data received;

	public SubscribedData(String name, SpreadSheet spreadSheet)
	{
		super(name, spreadSheet);
	}

	// From the channel's thread
	public synchronized void update(Data data)
	{
		// A newer data replaces one that has not been sampled yet, so only the last is kept.
		received = data;
	}

	// From the service's thread
	public synchronized void sample()
	{
		// When nothing was received since the last sample, the value and the dependent cells stay
		// untouched.
		if (received == null)
			return;
		value = received;
		received = null;
		updateReferencing();
	}

	public void buildReferences()
	{
		// The cells register themselves
		referencing.removeAllElements();
	}
}
