package cfm.link;

/** A portal reached over the aux bus, by its aux address. */
public class AuxBusPortal extends Portal<Integer> {

   public AuxBusPortal(Integer auxAddress, String name) {
      super(auxAddress, name);
   }
}
