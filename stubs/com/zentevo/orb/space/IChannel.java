/* Stand-in of the host framework's publish and subscribe channel. */
package com.zentevo.orb.space;

public interface IChannel
{
	ISubscriber subscribe(String[] topics, int mode, AbstractListener listener);
	void unSubscribe(ISubscriber subscriber);
	void publish(Object object, String topic);
}
