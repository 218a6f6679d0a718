package update;

/**
 * Outcome of one rule. The first outcome other than CHECK_NEXT_RULE ends evaluation in
 * VersionCompliance.
 */
public enum ComplianceStatus {

    /**
     * Report that a current object is consistent with the rule, and we can stop checking.
     */
    COMPLIANT,

    /**
     * Report that a current object has violated the rule, and we can stop checking subordinate rules.
     */
    NOT_COMPLIANT,

    /**
     * Report that a current object does not fall under the rule and that its compliance should be assessed further.
     */
    CHECK_NEXT_RULE;
}
