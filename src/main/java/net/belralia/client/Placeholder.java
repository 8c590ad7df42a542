/*
 * Empty final class with no fields and only a no-argument constructor.
 */
package net.belralia.client;

public final class Placeholder {
   public Placeholder() {}
}
