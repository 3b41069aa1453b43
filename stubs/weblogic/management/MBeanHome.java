/* Stand-in for WebLogic: the local MBean home, bound in JNDI as weblogic.management.home.localhome. */
package weblogic.management;

public class MBeanHome {
    private final Server m_server;

    public MBeanHome(String serverName) {
        m_server = new Server(serverName);
    }

    public Server getMBeanServer() {
        return m_server;
    }

    public static final class Server {
        private final String m_name;

        Server(String name) {
            m_name = name;
        }

        public String getServerName() {
            return m_name;
        }
    }
}
