/*
 * Holds the strategy and business count that decide when the cold-start report timer sends its
 * report.
 */
package com.norvarel.open.qbase.sparkreport;

public class BizReportModel {

    public enum ReportStrategy {
        REPORT_UNTIL_ASYNC_FINISH, REPORT_AFTER_ACTIVITY_ON_START, REPORT_AUTO
    }


    public ReportStrategy strategy;

    /**
     * 业务自己声明期望的计数
     */
    public int expectedCount;
}
