/*
 * Rule model that builds a filled instance either from a business id or from an execution log
 * record.
 */
package kd.fi.pa.engine.model;

import java.io.Serializable;

import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * 规则model
 */
public interface IRule extends Serializable {

    IRule createModel(Long id);

    IRule createModel(ExecutionLogDTO logDTO);
}
