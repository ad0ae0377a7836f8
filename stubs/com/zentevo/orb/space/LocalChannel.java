/* Stand-in of the host framework's channel, in process: a publication goes at once to each subscriber of its topic. */
package com.zentevo.orb.space;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalChannel implements IChannel
{
	private final List subscribers = new CopyOnWriteArrayList();

	private static class Subscriber implements ISubscriber
	{
		List topics;
		AbstractListener listener;
	}

	public ISubscriber subscribe(String[] topics, int mode, AbstractListener listener)
	{
		Subscriber subscriber = new Subscriber();
		subscriber.topics = Arrays.asList(topics);
		subscriber.listener = listener;
		subscribers.add(subscriber);
		return subscriber;
	}

	public void unSubscribe(ISubscriber subscriber)
	{
		subscribers.remove(subscriber);
	}

	public void publish(Object object, String topic)
	{
		for (Iterator i = subscribers.iterator(); i.hasNext();)
		{
			Subscriber subscriber = (Subscriber) i.next();
			if (subscriber.topics.contains(topic))
				subscriber.listener.notify(object, topic);
		}
	}
}
