/*
 * Declares one method, refresh, which takes nothing and returns nothing.
 */
package net.belralia.client;

public interface Refreshable {

   void refresh();
}
