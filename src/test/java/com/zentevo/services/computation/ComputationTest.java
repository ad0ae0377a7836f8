/*
 * Runs the whole service. It builds a sheet, hands it serialized as the "binary" config to a
 * Computation, and publishes temperatures on the in-process channel. It then checks the values
 * published, written to a device service and read back, the message counts, and that stop ends
 * processing.
 */
package com.zentevo.services.computation;

import static org.junit.Assert.*;

import com.zentevo.data.Data;
import com.zentevo.framework.TFProcess;
import com.zentevo.framework.server.ServerProcess;
import com.zentevo.orb.space.IChannel;
import com.zentevo.template.AbstractService;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

public class ComputationTest
{
	private static final IChannel channel = ServerProcess.getServerProcess().getChannel();

	private static void publish(float value)
	{
		Data data = new Data();
		data.setFloat(value);
		channel.publish(data, "plc.line1.temp");
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Polls every 10 ms up to 300 times, then asserts, so a condition has about 3 s to become
		// true.
		for (int i = 0; i < 300 && !condition.call(); i++)
			Thread.sleep(10);
		assertTrue(condition.call());
	}

	@Test
	public void loadedSheetComputesPublishesAndWrites() throws Exception
	{
		SpreadSheet sheet = new SpreadSheet();
		sheet.setInstance("calc9");
		sheet.createCell("a").setFormula("plc.line1.temp * 2");
		// A dotted cell feeds a device: with a service registered as "plc.line1", its value
		// arrives as setStringValue("setpoint", ...). A temperature of 20 gives a = 40 and
		// setpoint = 41.
		sheet.createCell("plc.line1.setpoint").setFormula("a + 1");
		sheet.createCell("t").setFormula("\"on\"");
		sheet.orderCells();
		Vector published = new Vector();
		Vector written = new Vector();
		channel.subscribe(new String[] { "calculation.calc9.a" }, 0, (object, name) -> published.add(object.toString()));
		TFProcess.getProcess().getFinder().put("plc.line1", new AbstractService()
		{
			public void setStringValue(String name, String value)
			{
				written.add(name + "=" + value);
			}

			public void run()
			{}
		});
		Computation service = new Computation();
		service.config.put("binary", ServerProcess.binary(sheet));
		service.config.put("RATE", Integer.valueOf(100));
		service.setStringValue("NAME", "calc9");
		service.init();
		service.start();
		publish(20);
		waitFor(() -> written.contains("setpoint=41.0"));
		publish(30);
		waitFor(() -> written.contains("setpoint=61.0"));
		// Only two publications of a are expected, so nothing may be published before the first
		// temperature.
		assertEquals(Arrays.asList("40.0", "60.0"), published);
		assertEquals("60.0", service.getStringValue("a"));
		assertEquals("on", service.getStringValue("t"));
		assertEquals(61f, service.getDataValue("plc.line1.setpoint").getFloat(), 0);
		// An unknown name reads as "" and as null, and getNamedValues lists the subscribed topic
		// as well as the cells.
		assertEquals("", service.getStringValue("zz"));
		assertNull(service.getDataValue("zz"));
		assertEquals(new HashSet(Arrays.asList("a", "plc.line1.setpoint", "t", "plc.line1.temp")), new HashSet(Arrays.asList(service.getNamedValues())));
		assertEquals("2", service.statistics.get(Computation.STATISTIC_RECEIVED_MESSAGES_NAME));
		assertEquals("2", service.statistics.get(Computation.STATISTIC_SENDED_MESSAGES_NAME));

		// After stop, a further temperature is neither received nor published; the sleep gives any
		// late thread time to act.
		service.stop();
		publish(40);
		Thread.sleep(300);
		assertEquals(2, published.size());
		assertEquals("2", service.statistics.get(Computation.STATISTIC_RECEIVED_MESSAGES_NAME));
	}
}
