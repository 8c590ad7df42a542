/*
 * Five view fields; reset sets each to -1 except alpha, which gets 'c'.
 */
package net.belralia.client;

public final class ViewState {

   public int top;
   public int alpha;
   public int mode;
   public int slot;
   public int index;

   public ViewState() {
      this.reset();
   }

   public final void reset() {
      top = -1;
      alpha = 'c';
      mode = -1;
      slot = -1;
      index = -1;
   }
}
