/* Stand-in of the host framework's service base: config, named data and statistics that the host fills and reads, and the service's thread. */
package com.zentevo.template;

import com.zentevo.data.Data;
import com.zentevo.data.IData;
import com.zentevo.framework.TechnicalException;
import com.zentevo.operatingmode.OperatingModeException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractService implements Runnable
{
	public final Config config = new Config();
	public final Map statistics = new ConcurrentHashMap();
	private final Map data = new ConcurrentHashMap();
	protected volatile boolean stopThread;

	public static class Config extends ConcurrentHashMap
	{
		public int getInt(String key)
		{
			Object value = get(key);
			return value == null ? 0 : ((Number) value).intValue();
		}

		public Object getObject(String key)
		{
			return get(key);
		}
	}

	public IData getData(String name)
	{
		return (IData) data.get(name);
	}

	public void setStringValue(String name, String value)
	{
		Data d = new Data();
		d.setString(value);
		data.put(name, d);
	}

	public void addStatistic(int number, String name, String value)
	{
		statistics.put(name, value);
	}

	public void init() throws OperatingModeException, TechnicalException
	{
		stopThread = false;
	}

	public void start() throws OperatingModeException, TechnicalException
	{
		new Thread(this).start();
	}

	public void stop() throws OperatingModeException, TechnicalException
	{
		stopThread = true;
	}
}
