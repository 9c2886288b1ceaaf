/*
 * Checks how BusinessTaskResult turns failures, successes and levitation hints into a code, a
 * message, a message code and a log status. failed() passes a message through only for a
 * PABusinessException carrying the BUSINESS code. Every other failure gets the shared
 * getErrorMsg() text. succeed(log) reports the log's remark unless a levitation code is set, and
 * then switches to the tips code, the levitation message and that code. Only FAIL_CODE maps to the
 * FAILURE log status.
 */
package kd.fi.pa.engine.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;
import kd.fi.pa.enums.LevitationEnum;

public class BusinessTaskResultTest {

    @Test
    public void failedPassesOnlyBusinessMessages() {
        BusinessTaskResult business = BusinessTaskResult.failed(
                new PABusinessException(PABusinessErrorCodeBox.BUSINESS, "no rule"));
        assertEquals(Long.valueOf(BusinessTaskResult.FAIL_CODE), business.getCode());
        assertEquals("no rule", business.getMsg());

        // The generic text is read once and must match three other failures: a SYSTEM-coded
        // business exception with a cause, a plain runtime exception, and failed() with no
        // argument.
        String generic = BusinessTaskResult.getErrorMsg();
        assertEquals(generic, BusinessTaskResult.failed(
                new PABusinessException(new IllegalStateException("x"), PABusinessErrorCodeBox.SYSTEM, "sub task")).getMsg());
        assertEquals(generic, BusinessTaskResult.failed(new IllegalStateException("boom")).getMsg());
        assertEquals(generic, BusinessTaskResult.failed().getMsg());
    }

    @Test
    public void succeedGivesTipsOnlyWithLevitationCode() {
        // One log object is reused: the second succeed call differs from the first only by the
        // levitation code set below.
        ExecutorLog log = ExecutorLog.getInstance();
        log.setRemarkInfo("remark");
        log.setLevitationMessage("tips");
        BusinessTaskResult plain = BusinessTaskResult.succeed(log);
        assertEquals(Long.valueOf(BusinessTaskResult.SUCCESS_CODE), plain.getCode());
        assertEquals("remark", plain.getMsg());
        // Without a levitation code the levitation message "tips" is ignored, and no message code
        // is given.
        assertNull(plain.getMsgCode());

        log.setLevitationCode(LevitationEnum.DERIVATION_NOTDATA.getCode());
        BusinessTaskResult tips = BusinessTaskResult.succeed(log);
        assertEquals(Long.valueOf(BusinessTaskResult.SUCCESS_TIPS_CODE), tips.getCode());
        assertEquals("tips", tips.getMsg());
        assertEquals(LevitationEnum.DERIVATION_NOTDATA.getCode(), tips.getMsgCode());
    }

    @Test
    public void logStatusFailsOnlyOnFailCode() {
        BusinessTaskResult failed = BusinessTaskResult.failed();
        assertEquals(PASyncLogStatusEnum.FAILURE.getCodeString(), failed.getLogStatus());
        assertFalse(failed.getLogResultStatus());

        // Built directly from code, message and message code, so the status check needs no
        // ExecutorLog; a tips result still logs as success.
        BusinessTaskResult tips = new BusinessTaskResult(BusinessTaskResult.SUCCESS_TIPS_CODE, "tips", "code");
        assertEquals(PASyncLogStatusEnum.SUCCESS.getCodeString(), tips.getLogStatus());
        assertTrue(tips.getLogResultStatus());
    }
}
