/*
 * Recycles objects through a fixed-size stack. release pushes an object, and acquire pops the most
 * recently released one, or creates a fresh instance by reflection when the stack is empty. All
 * three methods synchronise on the pool, so calls from several threads run one at a time.
 */
package net.belralia.client;

import net.belralia.shared.Resettable;

/**
 * Keeps up to capacity released objects of one class for reuse; when none is kept, acquire
 * creates a new one from the class name.
 */
public final class ObjectPool {
	private final Object[] free;
	private final String className;
	private int count;

	public ObjectPool(int capacity, String className) {
		this.free = new Object[capacity];
		this.className = className;
	}

	public synchronized Object acquire() {
		if (count > 0) {
			Object obj = free[--count];
			// Clearing the slot stops the pool from holding a reference to an object it has handed
			// out.
			free[count] = null;
			return obj;
		}
		try {
			// The class needs an accessible no-argument constructor; any failure becomes an
			// IllegalStateException that carries the class name.
			return Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new IllegalStateException(className, e);
		}
	}

	/**
	 * null is ignored; a Resettable is reset before it is kept.
	 */
	public synchronized void release(Object obj) {
		if (obj == null) {
			return;
		}
		if (obj instanceof Resettable) {
			((Resettable) obj).reset();
		}
		// When the stack is full, the object is still reset but is then dropped.
		if (count < free.length) {
			free[count++] = obj;
		}
	}

	/**
	 * Drops every kept object; objects still handed out are not touched.
	 */
	public synchronized void releaseAll() {
		for (int i = 0; i < count; ++i) {
			free[i] = null;
		}
		count = 0;
	}
}
