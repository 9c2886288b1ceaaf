package kd.fi.pa.engine.model;

import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * 一次冲销规则model: what one write-off run reverses
 */
public class OnceWriteOffRule extends AbstractRule {

    private static final long serialVersionUID = 4417094046371509825L;

    /**
     * 业务主键id：业务规则id或调整单id，由writeOffType确定
     */
    private Long id;

    /**
     * 冲销类型：2-调整，其余为规则
     */
    private char writeOffType;

    /**
     * 被冲销结果所属的原执行日志id
     */
    private Long executorLogId;

    /**
     * Fills and returns this instance from the write-off execution log.
     */
    @Override
    public IRule createModel(ExecutionLogDTO logDTO) {
        this.id = logDTO.getBusinessIdList().get(0);
        this.writeOffType = logDTO.getWriteOffType();
        this.executorLogId = logDTO.getWriteOffLogId();
        return this;
    }

    public Long getId() {
        return id;
    }

    public char getWriteOffType() {
        return writeOffType;
    }

    public Long getExecutorLogId() {
        return executorLogId;
    }
}
