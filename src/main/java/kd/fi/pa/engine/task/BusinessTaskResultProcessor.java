/*
 * Stateful accumulator: processWorkTaskResult appends each non-null result in arrival order, and
 * both getters recompute the same merge over everything gathered so far. The list is never
 * cleared, so each merge covers every result this instance has received.
 */
package kd.fi.pa.engine.task;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

/**
 * Collects the sub task results of one group and merges them: FAIL if any failed, else
 * SUCCESS_TIPS if any had tips, else SUCCESS. msg (and msgCode for tips) join the distinct values
 * of the results with the merged code.
 */
public class BusinessTaskResultProcessor implements IDataWorkTaskResultProcessor<BusinessTaskResult> {

    private static final String SEPARATOR = ";";

    private final List<BusinessTaskResult> results = new ArrayList<>();

    @Override
    public void processWorkTaskResult(int taskIndex, IDataWorkTask<BusinessTaskResult> task, BusinessTaskResult result) {
        // Null results are dropped, so a sub task that returns nothing does not affect the merged
        // code.
        if (result != null) {
            results.add(result);
        }
    }

    /**
     * 序列任务组的合并结果
     */
    public BusinessTaskResult getBasicResult() {
        return merge();
    }

    /**
     * 合并master和分支任务结果
     */
    public BusinessTaskResult getManageResult() {
        return merge();
    }

    private BusinessTaskResult merge() {
        // With no results the merge yields SUCCESS with a null message.
        long code = BusinessTaskResult.SUCCESS_CODE;
        for (BusinessTaskResult result : results) {
            if (result.getCode() == BusinessTaskResult.FAIL_CODE) {
                code = BusinessTaskResult.FAIL_CODE;
                // Nothing outranks FAIL, so the scan stops at the first one.
                break;
            }
            if (result.getCode() == BusinessTaskResult.SUCCESS_TIPS_CODE) {
                code = BusinessTaskResult.SUCCESS_TIPS_CODE;
            }
        }
        Set<String> msgs = new LinkedHashSet<>();
        Set<String> msgCodes = new LinkedHashSet<>();
        for (BusinessTaskResult result : results) {
            // Only results whose code equals the merged code contribute text. Example:
            // SUCCESS("a"), SUCCESS_TIPS("b","T1") and SUCCESS_TIPS("b","T2") merge to
            // SUCCESS_TIPS with msg "b" and msgCode "T1;T2".
            if (result.getCode() == code) {
                addNotBlank(msgs, result.getMsg());
                addNotBlank(msgCodes, result.getMsgCode());
            }
        }
        String msg = msgs.isEmpty() ? null : String.join(SEPARATOR, msgs);
        if (code == BusinessTaskResult.SUCCESS_TIPS_CODE) {
            // When no tip result carries a code, String.join gives an empty msgCode rather than
            // null.
            return new BusinessTaskResult(code, msg, String.join(SEPARATOR, msgCodes));
        }
        return new BusinessTaskResult(code, msg);
    }

    private static void addNotBlank(Set<String> values, String value) {
        // Null, empty and whitespace-only values are skipped; the LinkedHashSet drops duplicates
        // but keeps first-seen order.
        if (StringUtils.isNotBlank(value)) {
            values.add(value);
        }
    }
}
