/*
 * Holds named cells and subscribed inputs, evaluates the cells in level order and sends results
 * out. The Dispatcher listens on the channel and updates the matching SubscribedData, sample is
 * then called on each subscribed entry, and compute walks the cells by ascending level. Names
 * queued with toPublish are sent by the Publisher on the next publish. Cells and subscribed data
 * share one name table for lookups and the name list. The sheet is stored through Externalizable,
 * and orderCells must have run before compute accepts a pass.
 */
package com.zentevo.services.computation;

import com.zentevo.data.Data;
import com.zentevo.data.IData;
import com.zentevo.framework.TFProcess;
import com.zentevo.orb.space.AbstractListener;
import com.zentevo.orb.space.IChannel;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.Topic;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

public class SpreadSheet implements Externalizable, ISpreadSheetRuntime, ISpreadSheetConfig 
{
	private static final long serialVersionUID = 10000L;
	protected final Category logger;
	/**
	 * Leading token of every full name built here and of the publish prefix.
	 */
	private final static transient String SERVICE = "calculation";
	protected transient String instance;
	/**
	 * Cells in evaluation order once orderCells has run; compute iterates this list.
	 */
	private transient Vector cells; // ICellConfig || ICellRuntime
	protected transient Vector subscribeds; // Cross-service references : SubscribedData
	/**
	 * Name table shared by cells and subscribed data; put replaces any earlier entry under the
	 * same name.
	 */
	private transient Map objTable; // name, ReferencedObject || ICellConfig || ICellRuntime
	/**
	 * Cleared by createCell and restored from the stream; compute refuses to run until orderCells
	 * sets it.
	 */
	private transient boolean isOrdered; // cells level
	private transient ExpressionParserCalculatorVisitor calculator;
	private transient Dispatcher dispatcher;
	protected transient Computation computation;
	private transient Publisher publisher;
	/**
	 * When set, compute flags each cell toUpdate after computing it.
	 */
	private transient boolean forceCompute;
	/**
	 * Running totals handed to the service's statistics by the dispatcher and publisher.
	 */
	protected long nbReceivedMessages = 0;
	protected long nbSendedMessages = 0;

	public SpreadSheet()
	{
		super();
		// Logs go to the same category as Computation.
		logger = Category.getInstance(Computation.class.getName());
		// Default instance until setInstance replaces it.
		instance = "calculation1";
		cells = new Vector();
		subscribeds = new Vector();
		objTable = new HashMap();
		isOrdered = false;
		calculator = new ExpressionParserCalculatorVisitor(this);
		dispatcher = new Dispatcher();
		publisher = new Publisher();
		this.forceCompute=false;
	}
	public void start(IChannel channel)
	{
		dispatcher.start(channel);
	}
	
	public void setComputation(Computation computation)
	{
		this.computation = computation;
	}

	public void stop(IChannel channel)
	{
		dispatcher.stop(channel);
	}

	public void toPublish(String cellName)
	{
		publisher.toPublish(cellName);
	}

	public void publish(IChannel channel)
	{
		publisher.publish(channel);
	}

	public void setInstance(String newInstance)
	{
		instance = newInstance;
	}

	public ExpressionParserVisitor getCalculatorVisitor()
	{
		return calculator;
	}

	/**
	 * Returns the full three-part name and the short name of a reference. With instance
	 * calculation1, x gives calculation.calculation1.x and x; calc2.x gives calculation.calc2.x
	 * for both, because the instance differs; calculation.calculation1.x gives itself and x. With
	 * more than three parts the short name is only the third token.
	 */
	public String[] getSynonymous(String cellName) throws SpreadsheetException
	{
		String fullName = null;
		String namedName = null;
		StringTokenizer st = new StringTokenizer(cellName, ".");
		switch (st.countTokens())
		{
			case 1 :
				fullName = SERVICE + "." + instance + "." + cellName;
				namedName = cellName;
				break;
			case 2 :
				fullName = SERVICE + "." + cellName;
				boolean same = instance.equals(st.nextToken());
				if (same)
					namedName = st.nextToken();
				else
					namedName = fullName;
				break;
			default :
				fullName = cellName;
				same = SERVICE.equals(st.nextToken());
				same &= instance.equals(st.nextToken());
				if (same)
					namedName = st.nextToken();
				else
					namedName = fullName;
				break;
		}

		return new String[] { fullName, namedName };
	}

	public Set getCellNames()
	{
		return objTable.keySet();
	}

	/**
	 * Accepted names : "var", "instance.var", and names of 3 to 5 parts
	 * starting with "calculation", "plc" or "device".
	 */

	public boolean isNameOk(String cellName)
	{
		String firstPart = "";
		StringTokenizer st = new StringTokenizer(cellName, ".");
		switch (st.countTokens())
		{
			case 1 :
				break;
			// The three-to-five case falls through into case 2, which reads the second token;
			// firstPart is then non-empty, so same is true and only the first token is checked. A
			// two-part name must start with this instance.
			case 5 :
			case 4 :
			case 3 :
				firstPart = st.nextToken();
				if (!firstPart.equals("calculation") && 
						!firstPart.equals("plc") && 
						!firstPart.equals("device"))
					return false;
			case 2 :
				boolean same = st.nextToken().equals(instance);
				same |= !firstPart.equals("");
				if (!same)
					return false;
				break;
			default :
				return false;
		}
		return true;
	}

	public boolean isCellName(String cellName)
	{
		StringTokenizer st = new StringTokenizer(cellName, ".");
		// Stricter than isNameOk: a long name must start with calculation and have this instance
		// as its second token, a two-part name must start with this instance, and a bare name is
		// always accepted.
		switch (st.countTokens())
		{
			case 1 :
				break;
			case 5 :
			case 4 :
			case 3 :
				String firstPart = st.nextToken();
				if (!firstPart.equals("calculation"))
					return false;
			case 2 :
				boolean same = st.nextToken().equals(instance);
				if (!same)
					return false;
				break;
			default :
				return false;
		}
		return true;
	}

	public ReferencedObject getReferencedObject(String cellName)
	{
		return (ReferencedObject) objTable.get(cellName);
	}

	public Cell getCell(String cellName)
	{
		return (Cell) objTable.get(cellName);
	}

	public ICellConfig createCell(String cellName) throws SpreadsheetException
	{
		// Duplicate names and names rejected by isNameOk are refused; a new cell clears isOrdered,
		// so orderCells must run again before compute.
		if (getCell(cellName) != null)
			throw new SpreadsheetException("Cell already exists");
		if (!isNameOk(cellName))
			throw new SpreadsheetException("Not a cell name");
		Cell cell = new Cell(cellName, this);
		addCell(cell);
		isOrdered = false;
		return cell;
	}

	public SubscribedData getSubscribed(String dataName)
	{
		// Returns the existing entry or creates and registers one, so repeated lookups of a name
		// share one SubscribedData.
		SubscribedData sd = (SubscribedData) objTable.get(dataName);
		if (sd == null)
		{
			sd = new SubscribedData(dataName, this);
			addSuscribed(sd);
		}
		return sd;
	}
	
	private void addCell(ICellRuntime cell)
	{
		cells.addElement(cell);
		// Keeps list and table in step: the list gives order, the table gives lookup by name.
		objTable.put(cell.getName(), cell);
	}

	private void addSuscribed(SubscribedData ref)
	{
		subscribeds.addElement(ref);
		objTable.put(ref.getName(), ref);
	}

	public IData getValue(String cellName) throws SpreadsheetException
	{
		ReferencedObject cell = (ReferencedObject) objTable.get(cellName);
		if (cell == null)
			throw new SpreadsheetException("Unknown variable");		
		// Works for cells and subscribed data alike; an unknown name throws.
		return cell.getValue();
	}

	public void compute() throws SpreadsheetException
	{
		if (!isOrdered)
			throw new SpreadsheetException("Cells are not ordered");
		int s = cells.size();
		for (int c = 0; c < s; c++)
		{
			ICellRuntime cell = (ICellRuntime) cells.elementAt(c);
			cell.compute();
			// With forceCompute on, each cell is flagged toUpdate after its compute, which needs
			// every runtime cell to be a Cell.
			if(this.forceCompute)
				((Cell) cell).toUpdate = true;
		}
	}

	public void forceCumpute(boolean value)
	{
		this.forceCompute = value;
	}
	
	/**
	 * Sorts cells by ascending level in place: for each slot c it scans from the end back to c+1
	 * and swaps in any cell with a lower level than the one in slot c. Levels [2,0,1] become
	 * [1,0,2] and then [0,1,2] while slot 0 is filled. Cells of equal level can change relative
	 * order.
	 */
	public void orderCells()
	{
		int s = cells.size();
		for (int c = 0; c < s; c++)
		{
			ICellConfig cellOut = (ICellConfig) cells.elementAt(c);
			for (int ci = s - 1; ci > c; ci--)
			{
				ICellConfig cellIn = (ICellConfig) cells.elementAt(ci);
				if (cellIn.getLevel() < cellOut.getLevel())
				{
					cells.setElementAt(cellIn, c);
					cells.setElementAt(cellOut, ci);
					cellOut = cellIn;
				}
			}
		}
		isOrdered = true;
	}

	public void sample()
	{
		int s = subscribeds.size();
		for (int c = 0; c < s; c++)
		{
			((SubscribedData) subscribeds.elementAt(c)).sample();
		}
	}

	/**
	 * readExternal reads this layout back in the same order: ordered flag, an empty UTF string,
	 * the three token tables, the cell count and cells, then the subscribed count and entries.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeBoolean(isOrdered);
		// Future use parameters
		out.writeUTF("");
		SSVariable.writeExternal(out);
		SSString.writeExternal(out);
		SSInteger.writeExternal(out);

		int s = cells.size();
		out.writeInt(s);
		for (int c = 0; c < s; c++)
			((ICellConfig) cells.elementAt(c)).writeExternal(out);
		s = subscribeds.size();
		out.writeInt(s);
		for (int c = 0; c < s; c++)
			((ReferencedObject) subscribeds.elementAt(c)).writeExternal(out);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		isOrdered = in.readBoolean();
		// Future use parameters
		in.readUTF();
		// Read token
		SSVariable.readExternal(in);
		SSString.readExternal(in);
		SSInteger.readExternal(in);

		int s = in.readInt();
		// Cell with this will know calculator during deserialization
		Cell.setSerializeVisitor(new ExpressionParserDeserializeVisitor(in));
		for (int c = 0; c < s; c++)
		{
			// Each cell is created without a name and gets it from readExternal; addCell then keys
			// it by that name.
			Cell cell = new Cell(null, this);
			cell.readExternal(in);
			addCell(cell);
		}

		int r = in.readInt();
		for (int c = 0; c < r; c++)
		{
			SubscribedData sr = new SubscribedData(null, this);
			sr.readExternal(in);
			addSuscribed(sr);
		}
		// Now that everything deserialized, build the referecences
		for (int c = 0; c < r; c++)
		{
			((SubscribedData) subscribeds.elementAt(c)).buildReferences();
		}
		// Cells build their references last, after every cell and subscribed entry is in objTable,
		// so a name can be resolved whatever its position in the stream.
		for (int c = 0; c < s; c++)
		{
			((ICellRuntime) cells.elementAt(c)).buildReferences();
		}
		
	}

	public String toString()
	{
		return toString(false);
	}

	/**
	 * With references true, each entry also lists what it references and what references it;
	 * Computation.init logs this form.
	 */
	public String toString(boolean references)
	{
		StringBuffer buffer = new StringBuffer();
		int s = cells.size();
		for (int c = 0; c < s; c++)
		{
			Cell cell = (Cell) cells.elementAt(c);
			buffer.append(cell + "  level=" + cell.getLevel() + ", value=" + cell.getValue() + '\n');
			if (references)
			{
				buffer.append(" referenced: " + cell.printReferenced() + '\n');
				buffer.append(" referencing: " + cell.printReferencing() + '\n');
			}
		}
		buffer.append("Subscribed data:" + '\n');
		s = subscribeds.size();
		for (int c = 0; c < s; c++)
		{
			SubscribedData sr = (SubscribedData) subscribeds.elementAt(c);
			buffer.append(sr + ", value=" + sr.getValue() + '\n');
			if (references)
				buffer.append(" referencing: " + sr.printReferencing() + '\n');
		}
		return buffer.toString();
	}

	//----------------------------
	// Dispatcher : feeds subscribed data from the channel
	//----------------------------
	public class Dispatcher implements AbstractListener
	{
		/**
		 * Handle returned by subscribe and handed back to unSubscribe.
		 */
		private ISubscriber subscriber;

		public Dispatcher()
		{}

		public void start(IChannel channel)
		{
			// Subscribe to the topics of all subscribed data
			int s = subscribeds.size();
			// One topic per subscribed entry, taken from its name at start time, so entries added
			// later are not subscribed.
			String[] topics = new String[s];
			for (int c = 0; c < s; c++)
			{
				topics[c] = ((SubscribedData) subscribeds.elementAt(c)).name;
			}
			subscriber = channel.subscribe(topics, 0, this);
		}

		public void stop(IChannel channel)
		{
			channel.unSubscribe(subscriber);
		}

		public synchronized void notify(Object object, String name)
		{
			if (logger.isDebugEnabled())
				logger.debug("notification for: " + name + " value: " + object );
			// Notifications are handled one at a time per dispatcher, and getSubscribed creates
			// and registers an entry for a name not yet known.
			SubscribedData sd = getSubscribed(name);
			if (sd != null)
			{	
				try
				{	
					Data data = (Data) object;
					// The received counter rises before the update, so a failing update still
					// counts; errors are logged, not rethrown.
					computation.addStatistic(Computation.STATISTIC_RECEIVED_MESSAGES_NB,Computation.STATISTIC_RECEIVED_MESSAGES_NAME,Long.toString(++nbReceivedMessages));
					sd.update(data);
				}
				catch (Exception e){
					logger.error("Error updating " + name, e);
				}
			}
		}

	}

	//-----------------------------
	// Publisher : sends computed cell values
	//-----------------------------
	public class Publisher
	{
		/**
		 * Names queued since the last publish, in queue order; a name queued twice is sent twice.
		 */
		private transient Vector toBePublished;

		public Publisher()
		{
			toBePublished = new Vector();
		}

		public synchronized void toPublish(String cellName)
		{
			toBePublished.addElement(cellName);
		}

		/**
		 * Sends every queued cell, then empties the queue; both methods lock the publisher, so a
		 * name queued during a publish waits until it ends.
		 */
		public synchronized void publish(IChannel channel)
		{
			String prefix = SERVICE + '.' + instance + '.';
		
			String serviceName = null;
			String valName = null;
		
			if (logger.isDebugEnabled() && toBePublished.size() > 0)
				logger.debug("publishing " + toBePublished.size() + " values in " + instance);
			Enumeration cellNames = toBePublished.elements();
			while (cellNames.hasMoreElements())
			{
				String cellName = (String) cellNames.nextElement();
				ICellRuntime cell = getCell(cellName);
				
				Data data = (Data) (cell.getValue().clone());

				if (data.getValueType() != Data.FLOAT)
					logger.error("%> TYPE: " + data.getValueType()); 

				float val = data.getFloat(); 
				float fraction = val - (long)val;
				// Rebuilds the value on a copy: when the float form is a whole number but its
				// truncation differs from the long form, the exact long is kept. A long of
				// 16777217 reads as float 16777216.0, so the fraction is 0, the two differ, and
				// 16777217 is written; otherwise the float is copied.
				boolean diff = (cell.getValue().getLong() != ((long)val));
				if ((fraction == 0.0f) && diff)
				{
					data.setLong(cell.getValue().getLong());
				}
				else
				{
					data.setFloat(cell.getValue().getFloat());
				}
				data.setQuality(cell.getValue().getQuality());
				data.setRepublished( cell.getValue().isRepublished() );
				
				if (logger.isDebugEnabled())
					logger.debug(" Publishing : " + 
							"CellName " + cellName + " value " + data);

				// A dotted name is written to another service: Topic splits it into a service and
				// a variable, and the value goes as a string through the process finder. A name
				// that cannot be split is logged and skipped, and only successful writes raise the
				// sent counter.
				if (cellName.indexOf(".") >= 0)
				{
					serviceName = Topic.deviceTopicOfControl(cellName);
					if (serviceName == null)
					{
						logger.error("Can't find service in "+cellName);
						continue;
					}
					valName = Topic.controlNameOfControl(cellName);
					if (valName == null)
					{
						logger.error("Can't find variable in "+cellName);
						continue;
					}
					try
					{
					TFProcess framework = TFProcess.getProcess();
		    		framework.getFinder().getObject(serviceName).setStringValue(valName,data.getString());
					computation.addStatistic(Computation.STATISTIC_SENDED_MESSAGES_NB,Computation.STATISTIC_SENDED_MESSAGES_NAME,Long.toString(++nbSendedMessages));
					}
					catch (NumberFormatException nfe)
					{
						logger.error(" Number Format Exception: "+nfe);
					}
				
					catch (Exception ex)
					{
						logger.error("Error writing value", ex);
					}
				
				}
				else // by construction it is supposed to be a calculation name
					channel.publish(data, prefix + cellName);
			}
			// The queue is cleared even when entries were skipped, so a failed send is not
			// retried.
			toBePublished.removeAllElements();
		}
	}
}
