/* Stand-in of the host framework's data interface. */
package com.zentevo.data;

public interface IData
{
	String getString();
	float getFloat();
	long getLong();
	int getQuality();
	boolean isRepublished();
}
