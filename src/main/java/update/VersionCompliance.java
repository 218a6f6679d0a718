/*
 * Runs an ordered list of Rule objects against a stored local/remote version pair to decide
 * whether to keep the local version. The first rule returning COMPLIANT or NOT_COMPLIANT decides,
 * and CHECK_NEXT_RULE passes control to the next rule.
 */
package update;

import java.util.ArrayList;
import java.util.List;

public class VersionCompliance {
    private Long localVersion;
    private Long remoteVersion;
    private List<Rule> complianceRules;

    public VersionCompliance(Long localVersion, Long remoteVersion, List<Rule> complianceRules) {
        this.localVersion = localVersion;
        this.remoteVersion = remoteVersion;
        // A null rule list becomes an empty one, so the loop runs zero times.
        if (complianceRules == null) {
            complianceRules = new ArrayList<>(0);
        }
        this.complianceRules = complianceRules;
    }

    public boolean stayWithLocalVersion() {
        for (Rule rule : complianceRules) {
            switch (rule.checkCompliance(localVersion, remoteVersion)) {
                case COMPLIANT:
                    return true;
                case NOT_COMPLIANT:
                    return false;
            }
        }
        // If every rule defers, or there are no rules, the local version is kept.
        return true;
    }
}
