/* Stand-in of the host framework's topic names: "plc.line1.setpoint" is control "setpoint" of device "plc.line1". */
package com.zentevo.orb.space;

public class Topic
{
	public static String deviceTopicOfControl(String control)
	{
		int dot = control.lastIndexOf('.');
		return dot < 0 ? null : control.substring(0, dot);
	}

	public static String controlNameOfControl(String control)
	{
		int dot = control.lastIndexOf('.');
		return dot < 0 ? null : control.substring(dot + 1);
	}
}
