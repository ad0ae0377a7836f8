/* Stand-in of the host framework's technical exception. */
package com.zentevo.framework;

public class TechnicalException extends Exception
{
}
