/*
 * Rule that ends checking as compliant for one specific remote version and otherwise defers to the
 * next rule.
 */
package update;

public class ExclusionRule implements Rule {

    @Override
    public ComplianceStatus checkCompliance(Long localVersion, Long remoteVersion) {
        // Calling equals on a null remoteVersion throws NullPointerException.
        if (remoteVersion.equals(800043072L)) {
            return ComplianceStatus.COMPLIANT;
        }

        return ComplianceStatus.CHECK_NEXT_RULE;
    }
}
