/*
 * Holds one adjustment execution log record. Its core fields are fixed at construction; only id
 * and detailTime can change afterwards, so a record can be built before its id exists and
 * completed later.
 */
package kd.fi.pa.dto;

import java.io.Serializable;
import java.util.Date;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;

/**
 * 调整执行日志：一张调整单的一次执行
 */
public class AdExecutionLogDTO implements Serializable {

    private static final long serialVersionUID = -6920551384113264870L;

    private Long id;

    private final Long executeLogId;//执行日志id

    private final Long adjustPk;//调整单id

    /**
     * Held as the enum, not its string code; use getCodeString to get the stored code.
     */
    private final PASyncLogStatusEnum status;

    private final Date executeTime;

    private final String remark;

    private final String message;

    /**
     * Neither constructor sets this; it stays null until setDetailTime is called.
     */
    private Long detailTime;

    public AdExecutionLogDTO(Long executeLogId, Long adjustPk, PASyncLogStatusEnum status, Date executeTime,
                             String remark, String message) {
        // Delegates with a null id, which setId fills in later.
        this(null, executeLogId, adjustPk, status, executeTime, remark, message);
    }

    public AdExecutionLogDTO(Long id, Long executeLogId, Long adjustPk, PASyncLogStatusEnum status, Date executeTime,
                             String remark, String message) {
        this.id = id;
        this.executeLogId = executeLogId;
        this.adjustPk = adjustPk;
        this.status = status;
        this.executeTime = executeTime;
        this.remark = remark;
        this.message = message;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getExecuteLogId() {
        return executeLogId;
    }

    public Long getAdjustPk() {
        return adjustPk;
    }

    public PASyncLogStatusEnum getStatus() {
        return status;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public String getRemark() {
        return remark;
    }

    public String getMessage() {
        return message;
    }

    public Long getDetailTime() {
        return detailTime;
    }

    public void setDetailTime(Long detailTime) {
        this.detailTime = detailTime;
    }
}
