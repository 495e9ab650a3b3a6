/*
 * Declares the settings a report source supplies: enable flag, scene, cold-start and debug flags,
 * model and extra fields.
 */
package com.norvarel.open.qbase.sparkreport;

import java.util.Map;

public interface ReportConfig {

    boolean isReportEnabled();

    String getSceneName();

    boolean isColdStart();

    boolean isDebugMode();

    BizReportModel getReportModel();

    Map<String, Object> getExtraInfo();
}
