/* Stand-in of the host framework's data: a number or a text, with its value type. */
package com.zentevo.data;

public class Data implements IData, Cloneable
{
	public static final int LONG = 13;
	public static final int FLOAT = 14;
	public static final int STRING = 15;
	private Object value = Float.valueOf(0);
	private int valueType = FLOAT;
	private int quality;
	private boolean republished;

	public void setFloat(float value) { this.value = Float.valueOf(value); valueType = FLOAT; }
	public void setLong(long value) { this.value = Long.valueOf(value); valueType = LONG; }
	public void setString(String value) { this.value = value; valueType = STRING; }
	public int getValueType() { return valueType; }
	public String getString() { return String.valueOf(value); }
	public long getLong() { return value instanceof Number ? ((Number) value).longValue() : (long) getFloat(); }

	public float getFloat()
	{
		if (value instanceof Number)
			return ((Number) value).floatValue();
		try
		{
			return Float.parseFloat((String) value);
		}
		catch (NumberFormatException ex)
		{
			return Float.NaN;
		}
	}

	public int getQuality() { return quality; }
	public void setQuality(int quality) { this.quality = quality; }
	public boolean isRepublished() { return republished; }
	public void setRepublished(boolean republished) { this.republished = republished; }
	public String toString() { return getString(); }

	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException ex)
		{
			throw new IllegalStateException(ex);
		}
	}
}
