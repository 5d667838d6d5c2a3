/*
 * A host known only by name; isRemoteHost compares that name with this machine's.
 */
package dbmodel.common;

public class Host {
    private final String hostName;

    public Host(String hostName) {
        this.hostName = hostName;
    }

    public String getHostName() {
        return hostName;
    }
}
