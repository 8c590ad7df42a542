/*
 * A single-method contract; each implementer defines its own initial state.
 */
package net.belralia.shared;

/**
 * An object that can be returned to its initial state and reused.
 */
public interface Resettable
{
	void reset();
}
