/* Stand-in of the host framework's process: its finder gives the services registered by name. */
package com.zentevo.framework;

import com.zentevo.template.AbstractService;

import java.util.concurrent.ConcurrentHashMap;

public class TFProcess
{
	private static final TFProcess process = new TFProcess();
	private final Finder finder = new Finder();

	public static class Finder extends ConcurrentHashMap
	{
		public AbstractService getObject(String name)
		{
			return (AbstractService) get(name);
		}
	}

	public static TFProcess getProcess()
	{
		return process;
	}

	public Finder getFinder()
	{
		return finder;
	}
}
