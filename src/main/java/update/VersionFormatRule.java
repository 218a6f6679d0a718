/*
 * Checks that both versions are exactly nine decimal digits before later rules compare them.
 */
package update;

public class VersionFormatRule implements Rule {
    private static final String versionFormat = "[0-9]{9}";

    @Override
    public ComplianceStatus checkCompliance(Long localVersion, Long remoteVersion) {
        // A null or non-nine-digit remote version, such as 12345, yields COMPLIANT and keeps the
        // local version.
        if (remoteVersion != null) {
            if (remoteVersion.toString().matches(versionFormat)) {
                if (localVersion != null) {
                    if (localVersion.toString().matches(versionFormat)) {
                        return ComplianceStatus.CHECK_NEXT_RULE;
                    }
                }
                // A valid remote with a null or malformed local version, such as the ten-digit
                // 1234567890, yields NOT_COMPLIANT.
                return ComplianceStatus.NOT_COMPLIANT;
            }
        }
        return ComplianceStatus.COMPLIANT;
    }
}
