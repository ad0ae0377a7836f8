/* Stand-in of the host framework's subscription handle. */
package com.zentevo.orb.space;

public interface ISubscriber
{
}
