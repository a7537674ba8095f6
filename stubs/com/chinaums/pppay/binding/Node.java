/*
 * Stand-in for Node of the ChinaUMS pppay SDK (not served by any registry), written from its use in
 * Binding: a state with an int id, and Change, the move from one state to another.
 */
package com.chinaums.pppay.binding;

public class Node {

	private final int id;

	public Node(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Published on Binding.dispatcher when the current value moves from source to target.
	 */
	public static final class Change {
		public final int sourceId;
		public final int targetId;
		public final Object arg;

		public Change(int sourceId, int targetId, Object arg) {
			this.sourceId = sourceId;
			this.targetId = targetId;
			this.arg = arg;
		}
	}
}
