/*
 * A portal addressed by a socket address, that is, host and port.
 */
package cfm.link;

import java.net.InetSocketAddress;

public class NetworkPortal extends Portal<InetSocketAddress> {

   public NetworkPortal(InetSocketAddress address, String name) {
      super(address, name);
   }
}
