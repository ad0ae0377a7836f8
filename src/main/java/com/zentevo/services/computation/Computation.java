/*
 * Runs a spreadsheet as a periodic service. init reads the poll rate and deserializes an
 * ISpreadSheetRuntime from a zipped configuration blob, and start subscribes it to the server
 * channel. The run loop then samples subscribed inputs, recomputes cells and publishes results
 * every rate milliseconds, and stop unsubscribes it. The getters expose values by name, turning
 * lookup failures into null or an empty string. init must run before start and run, since both use
 * the channel and spreadsheet it sets.
 */
package com.zentevo.services.computation;

import com.zentevo.data.IData;
import com.zentevo.framework.TechnicalException;
import com.zentevo.framework.server.ServerProcess;
import com.zentevo.operatingmode.OperatingModeException;
import com.zentevo.orb.space.IChannel;
import com.zentevo.template.AbstractService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Category;

public class Computation extends AbstractService
{
	//-----------------------------------------------------------------
	// Attributes
	//-----------------------------------------------------------------
	private IChannel channel;
	private static final long serialVersionUID = 8460750423186385331L;
	private final Category logger;
	private ISpreadSheetRuntime sp;
	/**
	 * Sleep interval of the run loop in milliseconds, set in init.
	 */
	private int rate;
	
	public static final String STATISTIC_RECEIVED_MESSAGES_NAME = "Messages received";
	/**
	 * Statistic ids paired with display names; the spreadsheet's dispatcher and publisher update
	 * the received and sent counters as messages flow.
	 */
	public static final int STATISTIC_RECEIVED_MESSAGES_NB = 3;
	public static final String STATISTIC_SENDED_MESSAGES_NAME = "Messages sended";
	public static final int STATISTIC_SENDED_MESSAGES_NB = 4;
	public static final String STATISTIC_WRITING_MESSAGES_NAME = "Messages writed";
	public static final int STATISTIC_WRITED_MESSAGES_NB = 5;
	
	//-----------------------------------------------------------------
	// Constructors
	//-----------------------------------------------------------------
	public Computation()
	{
		super();
		logger = Category.getInstance(Computation.class.getName());
	}

	//-----------------------------------------------------------------
	// Methods
	//-----------------------------------------------------------------
	/**
	* Before start
	* @throws OperatingModeException
	 * @throws TechnicalException
	*/
	public void init()
		throws OperatingModeException, TechnicalException
	{
		super.init();

		channel = ServerProcess.getServerProcess().getChannel();

		try
		{
			rate = config.getInt("RATE");
			// A missing or zero RATE falls back to 1000, so the loop waits one second between
			// passes.
			if (rate==0)
				rate = 1000;
			logger.info("spreadsheet rate: "+rate);
			
			// Build spreadsheet
			byte[] binary = (byte[]) config.getObject("binary");
			// Without a stored spreadsheet, init ends here: sp stays null, start and stop skip it,
			// and no statistics are registered.
			if (binary == null)
				return;
			
			ByteArrayInputStream bais = new ByteArrayInputStream(binary);
			ZipInputStream zis = new ZipInputStream(bais);
			ZipEntry entry = zis.getNextEntry();
			// The blob must be a zip whose first entry is named SpreadSheet; that entry's bytes
			// are a Java-serialized spreadsheet read through the zip stream.
			if (!entry.getName().equals("SpreadSheet"))
				throw new SpreadsheetException("SpreadSheet entry not found in serialied spread sheet");
			BufferedInputStream bis = new BufferedInputStream(zis);
			ObjectInputStream ois = new ObjectInputStream(bis);
			sp = (ISpreadSheetRuntime) ois.readObject();
			// The back-link lets the spreadsheet update this service's statistics, and the
			// instance comes from the NAME data, so published topics carry this service's name.
			sp.setComputation(this);
			((ISpreadSheetConfig)sp).setInstance(getData("NAME").getString());
			
			logger.info(((SpreadSheet)sp).toString(true));
			
			// Close object and zip stream
			try 
			{
				// Closing the object stream also closes the buffered, zip and byte streams beneath
				// it; a failure here is printed and does not abort init.
				ois.close();
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
				System.out.println(ex.getMessage());
				// Ignore
			}

			addStatistic(STATISTIC_RECEIVED_MESSAGES_NB,STATISTIC_RECEIVED_MESSAGES_NAME,"0");
			addStatistic(STATISTIC_SENDED_MESSAGES_NB,STATISTIC_SENDED_MESSAGES_NAME,"0");
		}
		catch (Exception ex)
		{
			logger.error(ex.getMessage(), ex);
			// Any failure while reading config or deserializing is logged and rethrown as a
			// TechnicalException that carries the cause.
			throw (TechnicalException) new TechnicalException().initCause(ex);
		}
		logger.debug("Ending Computation.init()");
	}

	/**
	* To start
	* @throws OperatingModeException
	 * @throws TechnicalException
	*/
	public void start()
		throws OperatingModeException, TechnicalException
	{
		// Without a spreadsheet this returns before super.start, so the inherited start step does
		// not run.
		if (sp == null)
			return;
		try
		{
			// Subscribes the spreadsheet to its input topics before the base start runs.
			sp.start(channel);
		}
		catch (RuntimeException ex)
		{
			logger.error("Error in start()", ex);
			throw ex;
		}
		super.start();
		logger.debug("Ending Computation.start()");
	}

	/**
	* To stop
	* @throws OperatingModeException
	 * @throws TechnicalException
	*/
	public void stop()
		throws OperatingModeException, TechnicalException
	{

		super.stop();
		if (sp != null)
			sp.stop(channel);
		logger.debug("Ending Computation.stop()");
	}

	public IData getDataValue(String variableName)
	{
		try
		{
			// An unknown name makes getValue throw SpreadsheetException, which returns null here
			// without logging; other failures are logged and also give null.
			return sp.getValue(variableName); 
		}
		catch (SpreadsheetException e)
		{
			return null;
		}
		catch (Exception ex)
		{
			logger.error("Error getting data value", ex);
			return null;
		}
	}
	
	public String getStringValue(String variableName)
	{
		try
		{

			// Unknown names and null values both yield an empty string.
			if (sp.getValue(variableName) == null)
				return "";
			else
				return sp.getValue(variableName).getString(); 
		}
		catch (SpreadsheetException e)
		{
			return "";
		}
		catch (Exception ex)
		{
			logger.error("Error getting value", ex);
			return "";
		}
	}

	public String[] getNamedValues()
	{
		// Lists every name in the spreadsheet's table, cells and subscribed data alike.
		return (String[]) sp.getCellNames().toArray(new String[0]);
	}

	/**
	* Do the specialized computation tasks
	*/
	public void run()
	{		
		try
		{
			while(true)
			{
				// Because the sleep comes before the stop check, a stop request takes effect up to
				// one rate interval later; an interrupt leaves the loop at once through the outer
				// catch.
				Thread.sleep(rate);
				if(stopThread)
				{
					break;
				}
				sp.sample();
				try
				{
					// A SpreadsheetException here, such as one for unordered cells, is logged and
					// the loop continues; sampling runs outside this guard.
					sp.compute();
					sp.publish(ServerProcess.getServerProcess().getChannel());
				}
				catch (SpreadsheetException ex)
				{
					logger.error(ex.getMessage(),ex);
				}
			}
		}
		catch (InterruptedException e)
		{
			logger.debug("Computation thread task stopped "+e.getMessage());
		}
	}

}
