package cfm.message;

/** Receives each whole message a link parses. */
public interface MessageListener {
   void messageReceived(Message message);
}
