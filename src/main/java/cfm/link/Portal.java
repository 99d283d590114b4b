package cfm.link;

/** Where a device is reached: an address of type T, with a name to show. */
public class Portal<T> {
   private final T portal;
   private final String name;

   public Portal(T portal, String name) {
      this.portal = portal;
      this.name = name;
   }

   public T getPortal() {
      return portal;
   }

   @Override
   public String toString() {
      return name;
   }
}
