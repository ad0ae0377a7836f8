/* Stand-in of the host framework's operating mode exception. */
package com.zentevo.operatingmode;

public class OperatingModeException extends Exception
{
}
