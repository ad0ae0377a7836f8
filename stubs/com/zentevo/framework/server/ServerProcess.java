/* Stand-in of the host framework's server process: main plays the host that starts the computation service. */
package com.zentevo.framework.server;

import com.zentevo.data.Data;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.AbstractListener;
import com.zentevo.orb.space.IChannel;
import com.zentevo.orb.space.LocalChannel;
import com.zentevo.orb.space.Topic;
import com.zentevo.services.computation.Computation;
import com.zentevo.services.computation.ISpreadSheetConfig;
import com.zentevo.services.computation.SpreadSheet;
import com.zentevo.services.computation.SpreadsheetException;
import com.zentevo.template.AbstractService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.BasicConfigurator;

public class ServerProcess
{
	private static final ServerProcess serverProcess = new ServerProcess();
	private final IChannel channel = new LocalChannel();

	public static ServerProcess getServerProcess()
	{
		return serverProcess;
	}

	public IChannel getChannel()
	{
		return channel;
	}

	/** The config "binary" of a sheet: a zip whose entry "SpreadSheet" holds it serialized. */
	public static byte[] binary(ISpreadSheetConfig sheet) throws IOException
	{
		ByteArrayOutputStream binary = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(binary);
		zip.putNextEntry(new ZipEntry("SpreadSheet"));
		ObjectOutputStream out = new ObjectOutputStream(zip);
		out.writeObject(sheet);
		out.close();
		return binary.toByteArray();
	}

	/** Arguments: the instance, then one name=formula a cell; standard input: one topic=value a line. */
	public static void main(String[] args) throws Exception
	{
		BasicConfigurator.configure();
		IChannel channel = serverProcess.getChannel();
		AbstractListener printer = new AbstractListener()
		{
			public void notify(Object object, String name)
			{
				System.out.println(name + " = " + object);
			}
		};
		AbstractService device = new AbstractService()
		{
			public void setStringValue(String name, String value)
			{
				System.out.println(name + " = " + value);
			}

			public void run()
			{}
		};
		ISpreadSheetConfig sheet = new SpreadSheet();
		sheet.setInstance(args[0]);
		try
		{
			for (int a = 1; a < args.length; a++)
			{
				int eq = args[a].indexOf('=');
				String name = args[a].substring(0, eq);
				sheet.createCell(name).setFormula(args[a].substring(eq + 1));
				if (name.indexOf('.') >= 0)
					TFProcess.getProcess().getFinder().put(Topic.deviceTopicOfControl(name), device);
				else
					channel.subscribe(new String[] { "calculation." + args[0] + "." + name }, 0, printer);
			}
		}
		catch (SpreadsheetException ex)
		{
			System.out.println(ex.getMessage());
			return;
		}
		sheet.orderCells();
		Computation service = new Computation();
		service.config.put("binary", binary(sheet));
		service.config.put("RATE", Integer.valueOf(100));
		service.setStringValue("NAME", args[0]);
		service.init();
		service.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;)
		{
			int eq = line.indexOf('=');
			Data data = new Data();
			data.setFloat(Float.parseFloat(line.substring(eq + 1).trim()));
			channel.publish(data, line.substring(0, eq).trim());
			Thread.sleep(300);
		}
		service.stop();
		System.out.println("statistics: " + service.statistics);
	}
}
