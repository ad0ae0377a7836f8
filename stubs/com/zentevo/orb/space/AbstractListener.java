/* Stand-in of the host framework's channel listener. */
package com.zentevo.orb.space;

public interface AbstractListener
{
	void notify(Object object, String name);
}
