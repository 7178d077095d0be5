/*
 * Tracks the EventAdmin service and forwards events to it, asynchronously through postEvent and
 * synchronously through sendEvent. Overloads taking strings build the Event from a topic and
 * optional properties. subscribe registers a handler for one topic. The tracker must be opened
 * before any event is delivered, because getService returns null until then.
 */
package com.prironix.commons.osgi;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;
import org.osgi.util.tracker.ServiceTracker;

public class SsyOSGIEventBroker extends ServiceTracker<EventAdmin,EventAdmin> implements EventAdmin {

	public SsyOSGIEventBroker(BundleContext _context) {
		super(_context, EventAdmin.class.getName(), null);
	}

	@Override
	public void postEvent(Event event) {
		EventAdmin evtAdmin = getService();
		// When no EventAdmin is tracked, the event is dropped without error.
		if (evtAdmin != null) {
			evtAdmin.postEvent(event);
		}
	}

	public void postEvent(String strEventType, Map<String, ?> properties) {
		Event e = new Event(strEventType, properties);
		postEvent(e);
	}
	
	public void postEvent(String strEventType) {
		// Null properties give an Event with no extra properties.
		postEvent(strEventType,null);
	}
	
	@Override
	public void sendEvent(Event event) {
		EventAdmin evtAdmin = getService();
		if (evtAdmin != null){
			evtAdmin.sendEvent(event);
		}
	}

	public void sendEvent(String strEventType, Map<String, ?> properties) {
		Event e = new Event(strEventType, properties);
		sendEvent(e);
	}
	
	public void sendEvent(String strEventType) {
		sendEvent(strEventType,null);
	}
	
	public ServiceRegistration<?> subscribe(String strEventTopic, EventHandler handler) {
		String[] topics = {strEventTopic};
		Dictionary<String,Object> ht = new Hashtable<String, Object>();
		// EVENT_TOPIC expects an array, so the single topic is wrapped.
		ht.put(EventConstants.EVENT_TOPIC, topics);
		// The caller owns the returned registration and must unregister it to stop receiving
		// events.
		return context.registerService(EventHandler.class.getName(), handler, ht);
	}
	
}
