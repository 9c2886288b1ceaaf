/*
 * Immutable, serializable carrier of the organization, period and optional date range of a run;
 * values are stored as passed, nulls included.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 执行日志的执行条件：组织、期间或自定义区间
 */
public class BusinessExecutionParamDTO implements Serializable {

    private static final long serialVersionUID = -1460372283377880545L;

    private final Long org;

    private final Long period;

    private final Date startDate;

    private final Date endDate;

    /** A null period means the date range applies. */
    public BusinessExecutionParamDTO(Long org, Long period, Date startDate, Date endDate) {
        // The Date objects are kept by reference, so a caller changing them afterwards changes
        // this object too.
        this.org = org;
        this.period = period;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Long getOrg() {
        return org;
    }

    public Long getPeriod() {
        return period;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }
}
