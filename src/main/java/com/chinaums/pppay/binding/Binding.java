/*
 * Tracks a current Node and moves it along registered source-to-target links. Each bind subscribes
 * to a source dispatcher. When that dispatcher fires while the current node is the link's source,
 * the current node becomes the target and a Node.Change is published on this binding's own
 * dispatcher.
 */
package com.chinaums.pppay.binding;

import java.util.ArrayList;
import java.util.ListIterator;

public final class Binding {
	public Dispatcher dispatcher = new Dispatcher();
	private Node currentValue = null;
	private boolean initialized = false;
	private ArrayList<Node> watchers = new ArrayList<Node>();
	private ArrayList<Link> links = new ArrayList<Link>();

	/**
	 * Links are matched by node id, so two Node objects with the same ids count as one link.
	 */
	private boolean hasLink(Node source, Node target) {
		ListIterator<Link> linkIterator = links.listIterator();
		while (linkIterator.hasNext()) {
			Link link = linkIterator.next();
			if (link.source.getId() == source.getId() && link.target.getId() == target.getId()) {
				return true;
			}
		}
		return false;
	}

	public final Node getCurrentValue(){
		return currentValue;
	}
	
	/**
	 * Only the first call takes effect; later changes go through setValue, which has no such
	 * guard.
	 */
	public final void initialize(Node value) {
		if (!initialized) {
			currentValue = value;
			initialized = true;
		}
	}

	/**
	 * A repeated bind with the same source and target ids is ignored, so a link never registers
	 * two callbacks. Events should only arrive after initialize or setValue has set a current
	 * node.
	 */
	public final void bind(Dispatcher srcDispatcher,final Node source, final Node target) {
		if (!hasLink(source, target)) {
			links.add(new Link(source, target));
			srcDispatcher.register(new Dispatcher.Callback() {
				@Override
				public void onEvent(Object arg) {
					// Example: with current id A, link A to B fires and current becomes B. A later
					// event on that link then does nothing, since current is no longer A.
					if (currentValue.getId() != target.getId() && currentValue.getId() == source.getId() && hasLink(source, target) == true) {
						currentValue = target;
						Node.Change change = new Node.Change(source.getId(), target.getId(), arg);
						dispatcher.publish(change);
					}
				}
			});
		}
	}

	public final void addWatcher(Node node) {
		int index = watchers.indexOf(node);
		if (index < 0) {
			watchers.add(node);
		}
	}

	public final void setValue(Node value) {
		currentValue = value;
	}

	private final class Link {
		public Node source;
		public Node target;

		public Link(Node sour, Node targ) {
			source = sour;
			target = targ;
		}
	}
}
