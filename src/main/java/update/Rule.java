package update;

/**
 * <p>
 * An interface for rules that allow to validate versions.
 * </p>
 */
public interface Rule {

    /**
     * Arguments may be null, because VersionCompliance passes its stored values on unchecked.
     */
    ComplianceStatus checkCompliance(Long localVersion, Long remoteVersion);
}
