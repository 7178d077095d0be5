/*
 * Runs each test against a freshly started embedded Felix framework that has the Event Admin
 * bundle installed, with a broker built on the framework's bundle context, and stops the framework
 * afterwards. The shared handler records every event it receives in a queue and notes the
 * delivering thread, so the tests check order, content and threading through that queue.
 */
package com.prironix.commons.osgi;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.*;

import org.apache.felix.framework.Felix;
import org.junit.*;
import org.osgi.framework.*;
import org.osgi.service.event.*;

public class BundleTest {
	private Felix felix;
	private Bundle eventAdmin;
	private SsyOSGIEventBroker broker;
	private final BlockingQueue<Event> got = new LinkedBlockingQueue<>();
	private volatile Thread deliveredOn;
	/**
	 * deliveredOn is written before the add, so it is already set when a test takes the event.
	 */
	private final EventHandler handler = e -> { deliveredOn = Thread.currentThread(); got.add(e); };
	private final Map<String, ?> props = Collections.singletonMap("k", "v");

	@Before
	public void start() throws Exception {
		Map<String, String> cfg = new HashMap<>();
		cfg.put(Constants.FRAMEWORK_STORAGE, "target/felix-cache");
		// Wipes the cache on first init, so bundles installed by earlier runs do not carry over.
		cfg.put(Constants.FRAMEWORK_STORAGE_CLEAN, "onFirstInit");
		// share the event API with the bundles; Timeout 0: send runs on the caller's thread
		cfg.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "org.osgi.service.event;version=1.4");
		cfg.put("org.apache.felix.eventadmin.Timeout", "0");
		felix = new Felix(cfg);
		felix.start();
		// Installs, as a bundle, whatever location the EventAdmin interface was loaded from on the
		// test classpath.
		eventAdmin = felix.getBundleContext().installBundle(EventAdmin.class.getProtectionDomain().getCodeSource().getLocation().toString());
		eventAdmin.start();
		broker = new SsyOSGIEventBroker(felix.getBundleContext());
	}

	@After
	public void stop() throws Exception {
		felix.stop();
		felix.waitForStop(0);
	}

	@Test
	public void activatorKeepsContextWhileActive() throws Exception {
		// The reference: prefix installs the compiled classes directory in place rather than
		// copying it.
		Bundle bundle = felix.getBundleContext().installBundle("reference:file:target/classes");
		Method getContext = bundle.loadClass(Activator.class.getName()).getMethod("getContext");
		bundle.start();
		assertSame(bundle.getBundleContext(), getContext.invoke(null));
		bundle.stop();
		assertNull(getContext.invoke(null));
		bundle.start();
		assertSame(bundle.getBundleContext(), getContext.invoke(null));
	}

	@Test
	public void sendDeliversToTheTopicsSubscribersUntilUnregistered() {
		broker.open();
		ServiceRegistration<?> registration = broker.subscribe("a/b", handler);
		assertArrayEquals(new String[] {"a/b"}, (String[]) registration.getReference().getProperty(EventConstants.EVENT_TOPIC));
		broker.sendEvent(new Event("a/b", props));
		broker.sendEvent("a/b", props);
		broker.sendEvent("a/b");
		// poll() does not wait, so these pass only if each send delivered before returning, in the
		// order sent; the last event had no properties, so only its topic is checked.
		assertEquals("v", got.poll().getProperty("k"));
		assertEquals("v", got.poll().getProperty("k"));
		assertEquals("a/b", got.poll().getTopic());
		registration.unregister();
		broker.sendEvent("a/b");
		assertTrue(got.isEmpty());
	}

	@Test(timeout = 5000)
	public void postDeliversAsynchronously() throws Exception {
		broker.open();
		broker.subscribe("a/b", handler);
		broker.postEvent(new Event("a/b", props));
		broker.postEvent("a/b", props);
		broker.postEvent("a/b");
		assertEquals("v", got.take().getProperty("k"));
		assertEquals("v", got.take().getProperty("k"));
		assertEquals("a/b", got.take().getTopic());
		// deliveredOn holds the thread of the most recent delivery.
		assertNotSame(Thread.currentThread(), deliveredOn);
	}

	@Test
	public void eventsAreDroppedWithoutEventAdmin() throws Exception {
		// Has no assertions: it passes if sending and posting throw nothing, both before open()
		// and after Event Admin has stopped.
		broker.sendEvent("a/b");
		broker.postEvent("a/b");
		broker.open();
		eventAdmin.stop();
		broker.sendEvent("a/b");
		broker.postEvent("a/b");
	}
}
