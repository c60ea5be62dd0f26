/*
 * Defines a fixed set of feature constants, each holding the user licenses that may use it and a
 * flag that also demands at least one ALM license. Each constant is built by the private
 * constructor from six booleans: the first five become entries of a license list and the sixth is
 * kept as the flag. A second, unmodifiable map gives per-client rows built the same way. Callers
 * then ask isAvailableForUserLicense with a user's license and whether an ALM license exists. No
 * equals is defined, so instances compare by identity.
 */
package com.cydevia.platform.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Features and the user licenses that allow them.
 */
public class FeatureEnum {
    /**
     * Shorthands so each constant row reads as a grid of Y and N cells, in the constructor's
     * parameter order.
     */
    private static final boolean Y = Boolean.TRUE;
    private static final boolean N = Boolean.FALSE;
    /**
     * Arguments run reviewer, pro, requirements, qa, alm, then the ALM-license demand. This row, N
     * Y Y Y Y N, allows PRO, REQUIREMENTS, QA and ALM but not REVIEWER, and needs no separate ALM
     * license.
     */
    public static final FeatureEnum ProjectTemplates = new FeatureEnum(N, Y, Y, Y, Y, N);
    public static final FeatureEnum WriteAccess = new FeatureEnum(N, Y, Y, Y, Y, N);
    public static final FeatureEnum CustomizableWorkflow = new FeatureEnum(N, Y, Y, Y, Y, N);
    public static final FeatureEnum WorkflowGraphicalEditor = new FeatureEnum(N, Y, Y, Y, Y, N);
    public static final FeatureEnum WorkItemTreeView = new FeatureEnum(Y, Y, Y, Y, Y, N);
    public static final FeatureEnum MultiEdit = new FeatureEnum(N, Y, Y, Y, Y, N);
    public static final FeatureEnum TreeMultiEdit = new FeatureEnum(N, N, Y, Y, Y, N);
    public static final FeatureEnum DocumentReading = new FeatureEnum(Y, Y, Y, Y, Y, N);
    public static final FeatureEnum Modules = new FeatureEnum(N, N, Y, Y, Y, N);
    public static final FeatureEnum RichPagesReadAccess = new FeatureEnum(Y, Y, Y, Y, Y, N);
    public static final FeatureEnum RichPagesModify = new FeatureEnum(N, Y, Y, Y, Y, N);
    public static final FeatureEnum RichPagesModifyWidgets = new FeatureEnum(N, N, Y, Y, Y, N);
    public static final FeatureEnum Wiki = new FeatureEnum(Y, Y, Y, Y, Y, N);
    /**
     * Hats is the only feature constant whose last flag is Y. It allows all five licenses, yet it
     * is refused whenever the caller reports no ALM license.
     */
    public static final FeatureEnum Hats = new FeatureEnum(Y, Y, Y, Y, Y, Y);
    /**
     * Rows like this skip the middle columns: LivePlan allows only PRO and ALM, so a REQUIREMENTS
     * or QA user is refused.
     */
    public static final FeatureEnum LivePlan = new FeatureEnum(N, Y, N, N, Y, N);
    public static final FeatureEnum CalendarsUse = new FeatureEnum(N, Y, N, N, Y, N);
    public static final FeatureEnum WorkReports = new FeatureEnum(N, Y, N, N, Y, N);
    public static final FeatureEnum TimesheetView = new FeatureEnum(N, Y, N, N, Y, N);
    public static final FeatureEnum PercentualAssignment = new FeatureEnum(N, Y, N, N, Y, N);
    public static final FeatureEnum TraceabilityMatrix = new FeatureEnum(N, N, Y, Y, Y, N);
    public static final FeatureEnum Dashboards = new FeatureEnum(Y, N, N, N, Y, N);
    public static final FeatureEnum DashboardMacros = new FeatureEnum(Y, Y, Y, Y, Y, N);
    public static final FeatureEnum Reports = new FeatureEnum(Y, Y, Y, Y, Y, N);
    /**
     * A row with Y only in the alm column, like this one, limits the feature to ALM-licensed
     * users.
     */
    public static final FeatureEnum ReportsCreationAndUpdate = new FeatureEnum(N, N, N, N, Y, N);
    public static final FeatureEnum Baselines = new FeatureEnum(N, N, Y, Y, Y, N);
    public static final FeatureEnum BaselinesCreationAndManagement = new FeatureEnum(N, N, Y, Y, Y, N);
    public static final FeatureEnum LiveBranchCreationAndManagement = new FeatureEnum(N, N, Y, N, Y, N);
    public static final FeatureEnum InsertReferencedWorkItems = new FeatureEnum(N, N, Y, Y, Y, N);
    public static final FeatureEnum LivedocBrowsing = new FeatureEnum(N, N, Y, N, Y, N);
    public static final FeatureEnum LivedocCreationAndManagement = new FeatureEnum(N, N, Y, N, Y, N);
    public static final FeatureEnum Diagramming = new FeatureEnum(N, N, Y, N, Y, N);
    public static final FeatureEnum TestRunsReadAccess = new FeatureEnum(Y, Y, Y, Y, Y, N);
    public static final FeatureEnum TestRunsWriteAccess = new FeatureEnum(N, N, N, Y, Y, N);
    public static final FeatureEnum TestingAdministration = new FeatureEnum(N, N, N, Y, Y, N);
    public static final FeatureEnum TestRunsExecution = new FeatureEnum(N, Y, Y, Y, Y, N);
    public static final FeatureEnum TestRunsExecutionExcel = new FeatureEnum(N, N, N, Y, Y, N);
    public static final FeatureEnum TestRunsExecutionXUnit = new FeatureEnum(N, N, N, Y, Y, N);
    public static final FeatureEnum TestParametersInTestSteps = new FeatureEnum(N, N, Y, Y, Y, N);
    public static final FeatureEnum TestParametersInTestRuns = new FeatureEnum(N, N, N, Y, Y, N);
    public static final FeatureEnum BuildManagement = new FeatureEnum(Y, Y, Y, Y, Y, N);
    public static final FeatureEnum Export = new FeatureEnum(N, Y, Y, Y, Y, N);
    public static final FeatureEnum Import = new FeatureEnum(N, N, Y, Y, Y, N);
    public static final FeatureEnum ExcelImport = new FeatureEnum(N, N, Y, Y, Y, N);
    public static final FeatureEnum ExcelImportOfTestSteps = new FeatureEnum(N, N, N, Y, Y, N);
    public static final FeatureEnum ExportOfTreeTable = new FeatureEnum(N, N, Y, Y, Y, N);
    public static final FeatureEnum ExcelRoundTrip = new FeatureEnum(N, N, Y, Y, Y, N);
    public static final FeatureEnum ExportToWordAndExcel = new FeatureEnum(N, Y, Y, Y, Y, N);
    public static final FeatureEnum ExportToLivedocs = new FeatureEnum(N, N, Y, N, Y, N);
    public static final FeatureEnum MSProjectImportAndExport = new FeatureEnum(N, N, N, N, Y, N);
    public static final FeatureEnum XmlExport = new FeatureEnum(N, N, Y, Y, Y, N);
    public static final FeatureEnum ReqIfRoundTrip = new FeatureEnum(N, N, Y, N, Y, N);
    public static final FeatureEnum QualityCentre = new FeatureEnum(N, N, N, N, Y, N);
    public static final FeatureEnum Administration = new FeatureEnum(N, Y, Y, Y, Y, N);
    public static final FeatureEnum AccessManagement = new FeatureEnum(N, N, N, N, Y, N);
    public static final FeatureEnum FormConfiguration = new FeatureEnum(Y, Y, Y, Y, Y, N);
    public static final FeatureEnum ConfigurableScheduler = new FeatureEnum(Y, Y, Y, Y, Y, N);
    public static final FeatureEnum Webservices = new FeatureEnum(N, Y, Y, Y, Y, N);
    public static final FeatureEnum PlansReadAccess = new FeatureEnum(Y, Y, Y, Y, Y, N);
    public static final FeatureEnum PlansModify = new FeatureEnum(N, N, N, N, Y, N);

    /**
     * Feature availability for specific web service clients, keyed by client id.
     */
    public static final Map<String, FeatureEnum> wsClientMatrix;

    static {
        // Client rows use the same constructor, so the same six-column reading applies;
        // HPTDCONNECTOR, for example, allows only ALM.
        Map<String, FeatureEnum> temp = new HashMap<String, FeatureEnum>();
        temp.put("HPTDCONNECTOR", new FeatureEnum(N, N, N, N, Y, N));
        temp.put("VSCONNECTOR", new FeatureEnum(N, Y, Y, Y, Y, N));
        temp.put("EACONNECTOR", new FeatureEnum(Y, Y, Y, Y, Y, N));
        temp.put("COMMUNITY", new FeatureEnum(Y, Y, Y, Y, Y, N));
        temp.put("PRO", new FeatureEnum(N, Y, N, Y, Y, N));
        temp.put("ENTERPRISE", new FeatureEnum(N, N, N, N, Y, N));
        // After wrapping, put or remove on the published map throws UnsupportedOperationException,
        // and get with an unlisted id returns null.
        wsClientMatrix = Collections.unmodifiableMap(temp);
    }

    //SUPPRESS CHECKSTYLE ParameterNumber
    private FeatureEnum(boolean reviewer, boolean pro, boolean requirements, boolean qa, boolean alm,
            boolean requireAtLeastOneALMLicense) {
        // Each true flag appends one license in a fixed order; since each branch runs once per
        // call, the list holds no duplicates.
        if (reviewer) {
            allowingLicenses.add(UserLicenseEnum.REVIEWER);
        }
        if (pro) {
            allowingLicenses.add(UserLicenseEnum.PRO);
        }
        if (requirements) {
            allowingLicenses.add(UserLicenseEnum.REQUIREMENTS);
        }
        if (qa) {
            allowingLicenses.add(UserLicenseEnum.QA);
        }
        if (alm) {
            allowingLicenses.add(UserLicenseEnum.ALM);
        }
        this.requireAtLeastOneALMLicense = requireAtLeastOneALMLicense;
    }

    /**
     * Returns false when the feature demands an ALM license and the caller says none exists,
     * whatever the user's license; otherwise it is a membership test. For example, LivePlan gives
     * true with PRO and false with QA. Hats with REVIEWER gives false when hasAtLeastOneALMLicense
     * is false and true when it is true.
     */
    public boolean isAvailableForUserLicense(UserLicenseEnum userLicense, boolean hasAtLeastOneALMLicense) {
        if (requireAtLeastOneALMLicense && !hasAtLeastOneALMLicense) {
            return false;
        }
        return allowingLicenses.contains(userLicense);
    }

    private boolean requireAtLeastOneALMLicense;
    /**
     * Although declared last, this initializer runs before the constructor body, so the list
     * exists when the constructor adds to it. It is never exposed, so only the constructor fills
     * it.
     */
    private final Collection<UserLicenseEnum> allowingLicenses = new ArrayList<UserLicenseEnum>();
}
