/*
 * Fixed-capacity stack that preallocates one Slot per position and reuses it, storing an int key
 * in row and a value for each entry. top indexes the highest used slot, and size always equals top
 * + 1.
 */
package net.belralia.client;

public final class ObjectStack {

   private int capacity;
   private Slot[] slots;
   private int size;
   private int top;

   public ObjectStack(int capacity) {
      if(capacity <= 0) {
         throw new IllegalArgumentException("Invalid capacity");
      } else {
         this.capacity = capacity;
         slots = new Slot[capacity];
         size = 0;
         top = -1;

         for(int i = 0; i < capacity; ++i) {
            slots[i] = new Slot();
         }

      }
   }

   public final boolean isFull() {
      return size == capacity;
   }

   /**
    * Returns false and stores nothing when full; column is set to -1 on every push.
    */
   public final boolean push(int key, Object value) {
      boolean result = false;
      if(top < capacity - 1) {
         ++top;
         Slot slot = slots[top];
         slot.row = key;
         slot.column = -1;
         slot.value = value;
         ++size;
         result = true;
      }

      return result;
   }

   public final int size() {
      return size;
   }

   public final int capacity() {
      return capacity;
   }

   public final void clear() {
      top = -1;

      for(int i = 0; i < slots.length; ++i) {
         slots[i].reset();
      }

      size = 0;
   }

   /**
    * Returns null when empty and resets the slot it pops.
    */
   public final Object pop() {
      Object out = null;
      if(top >= 0) {
         Slot slot = slots[top];
         top--;
         out = slot.value;
         slot.reset();
         size--;
      }

      return out;
   }

   /**
    * Returns -1 when empty; unlike pop, it does not reset the slot it leaves.
    */
   public final int popKey() {
      int out = -1;
      if(top >= 0) {
         int key = slots[top].row;
         top--;
         out = key;
         --size;
      }

      return out;
   }

   public final Object peek() {
      Object out = null;
      if(top >= 0) {
         Slot slot = slots[top];
         if (slot != null) {
            out = slot.value;
         }
      }

      return out;
   }
}
