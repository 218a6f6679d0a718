/*
 * Compares versions numerically, treating value/1000 as the major part.
 */
package update;

public class VersionNumberRule implements Rule {

    @Override
    public ComplianceStatus checkCompliance(Long localVersion, Long remoteVersion) {
        boolean theSameVersions;
        boolean theSameMajorVersions;
        boolean localVersionIsHigher;

        theSameVersions = remoteVersion.equals(localVersion);
        theSameMajorVersions = remoteVersion / 1000 == localVersion / 1000;
        localVersionIsHigher = localVersion > remoteVersion;

        // Rejects unless the versions are equal, or the local version is higher within the same
        // major part. Local 123456790 against remote 123456789 passes because both have major
        // 123456. Local 123457000 against remote 123456999 is rejected.
        if (!theSameVersions &&
                (!theSameMajorVersions || !localVersionIsHigher)) {
            return ComplianceStatus.NOT_COMPLIANT;
        }

        return ComplianceStatus.CHECK_NEXT_RULE;
    }
}
