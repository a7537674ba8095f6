package com.chinaums.pppay.binding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BindingTest {

	@Test
	public void transitionFiresOnlyFromCurrentSourceOncePerPair() {
		Node idle = new Node(1);
		Node paying = new Node(2);
		Node done = new Node(3);
		Dispatcher start = new Dispatcher();
		Dispatcher paid = new Dispatcher();
		Binding binding = new Binding();
		final List<Node.Change> changes = new ArrayList<Node.Change>();
		binding.dispatcher.register(new Dispatcher.Callback() {
			@Override
			public void onEvent(Object arg) {
				changes.add((Node.Change) arg);
			}
		});
		binding.initialize(idle);
		binding.initialize(done); // only the first call counts
		binding.bind(start, idle, paying);
		binding.bind(start, idle, paying); // same pair: ignored
		binding.bind(paid, paying, done);

		paid.publish("early"); // current value is not the source
		assertSame(idle, binding.getCurrentValue());
		start.publish("order");
		assertSame(paying, binding.getCurrentValue());
		assertEquals(1, changes.size());
		assertEquals(1, changes.get(0).sourceId);
		assertEquals(2, changes.get(0).targetId);
		assertEquals("order", changes.get(0).arg);

		paid.publish("paid");
		assertSame(done, binding.getCurrentValue());
		start.publish("again"); // no link leaves done
		assertEquals(2, changes.size());

		binding.setValue(idle);
		start.publish("restart");
		assertSame(paying, binding.getCurrentValue());
		assertEquals(3, changes.size());
	}
}
