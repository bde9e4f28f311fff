/*
 * Serves as a hash key for a list of items plus an enabled flag, and carries a count that takes no
 * part in equality or hashing.
 */
package app.grid;

import java.util.ArrayList;
import java.util.List;

final class ItemSetKey {
   private final List items;
   private final int count;
   private final boolean enabled;

   ItemSetKey(List items, int count, boolean enabled) {
      // The list is copied, so later changes to the caller's list do not change this key's
      // equality or hash.
      this.items = new ArrayList(items);
      this.count = count;
      this.enabled = enabled;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof ItemSetKey))
         return false;
      final ItemSetKey that = (ItemSetKey) obj;
      return items.equals(that.getItems()) && this.enabled == that.enabled;
   }

   List getItems() {
      return items;
   }

   @Override
   public int hashCode() {
      return items.hashCode() ^ Boolean.valueOf(enabled).hashCode();
   }

   int getCount() {
      return count;
   }

   @Override
   public String toString() {
      return "{ " + items + " }";
   }

   /**
    * Unlike equals, this compares only the items and ignores enabled.
    */
   boolean matches(List items) {
      return this.items.equals(items);
   }
}
