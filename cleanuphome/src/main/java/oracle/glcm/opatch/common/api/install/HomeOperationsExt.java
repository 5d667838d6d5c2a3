package oracle.glcm.opatch.common.api.install;

/**
 * Operations on a home, as its inventory describes it.
 */
public class HomeOperationsExt {
    private final VersionInfo versionInfo;

    public HomeOperationsExt(VersionInfo versionInfo) {
        this.versionInfo = versionInfo;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }
}
