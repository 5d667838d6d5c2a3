/*
 * An installed home described by its path, its owning user and its type string, all fixed at
 * construction and returned unchanged.
 */
package dbmodel.common;

public class OracleHome {
    private final String path;
    private final String owner;
    private final String homeType;

    /**
     * homeType is crs, siha, or a database home's type.
     */
    public OracleHome(String path, String owner, String homeType) {
        this.path = path;
        this.owner = owner;
        this.homeType = homeType;
    }

    public String getPath() {
        return path;
    }

    public String getOwner() {
        return owner;
    }

    public String getHomeType() {
        return homeType;
    }
}
