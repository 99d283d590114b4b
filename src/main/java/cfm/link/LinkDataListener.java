package cfm.link;

/** Receives the raw bytes a link reads. */
public interface LinkDataListener {
   void linkDataReceived(byte[] data);
}
