/*
 * Immutable, serializable record of one adjustment document id in an execution log's adjustment
 * results, stored as passed.
 */
package kd.fi.pa.dto;

import java.io.Serializable;

/**
 * 执行日志的调整结果分录：一张调整单一行
 */
public class ExecutionResultAdjustEntryDTO implements Serializable {

    private static final long serialVersionUID = 8132240907317751626L;

    private final Long businessId;//调整单id

    public ExecutionResultAdjustEntryDTO(Long businessId) {
        this.businessId = businessId;
    }

    public Long getBusinessId() {
        return businessId;
    }
}
