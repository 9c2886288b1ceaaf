/*
 * Carries the outcome of one business task as a numeric code, a display message and an optional
 * tips string, and builds it only through static factories: succeed() and succeed(ExecutorLog) for
 * success, failed() and failed(Throwable) for failure. Task groups and tasks store it as their
 * result and read getCode() to tally sub task statistics. At the end of a run they pass
 * getLogStatus(), getLogResultStatus() and getMsg() into the execution log. Only FAIL_CODE counts
 * as failure; SUCCESS_CODE and SUCCESS_TIPS_CODE both map to a success log status.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;

public class BusinessTaskResult implements Serializable {

    private static final long serialVersionUID = -6309236821968980890L;

    public static final long FAIL_CODE = 0L;//失败

    public static final long SUCCESS_CODE = 1L;//成功

    public static final long SUCCESS_TIPS_CODE = 2L;//成功，但有提示信息

    /**
     * Nullable Long, but getLogStatus and getLogResultStatus unbox it against a long constant, so
     * a result whose code was set to null throws there; every factory sets a non-null code.
     */
    private Long code;//0失败 1成功 2有提示和任务codes

    private String msg;//成功或者失败的信息

    /**
     * Set only by succeed(ExecutorLog) when the log carries a tips code; whether it is blank is
     * what selects SUCCESS_TIPS_CODE.
     */
    private String msgCode;//多条提示集合字符串

    public BusinessTaskResult(Long code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public BusinessTaskResult(Long code, String msg, String msgCode) {
        this.code = code;
        this.msg = msg;
        this.msgCode = msgCode;
    }

    /**
     * 返回错误提示信息
     * @return
     */
    public static String getErrorMsg(){
        // Generic localized text used for every failure that is not a matching business exception;
        // it points to the monitor search term instead of carrying the cause.
        return ResManager.loadKDString("请在monitor平台中搜索“[FI-PA]TaskExecute Error”查看原因", "BusinessTaskResult_0", "fi-pa-business", new Object[0]);
    }

    /**
     * 获取业务状态
     * @return
     */
    public String getLogStatus(){
        // Codes 1 and 2 both fall through to SUCCESS, so a result with tips still logs as a
        // success.
        if(code == FAIL_CODE){
            return PASyncLogStatusEnum.FAILURE.getCodeString();
        }
        return PASyncLogStatusEnum.SUCCESS.getCodeString();
    }

    /**
     * 获取结果状态
     * @return
     */
    public boolean getLogResultStatus(){
        return code != FAIL_CODE;
    }

    /**
     * 执行成功 后续不需提示
     * @return
     */
    public static BusinessTaskResult succeed(){
        return new BusinessTaskResult(SUCCESS_CODE, null);
    }

    /**
     * 执行成功 后续要提示的信息列表
     * @param executorLog 多条提示信息集合
     * @return
     */
    public static BusinessTaskResult succeed(ExecutorLog executorLog){
        String remarkInfo = executorLog.getRemarkInfo();
        String msg = executorLog.getLevitationMessage();
        String msgCode = executorLog.getLevitationCode();
        //未附带(多条)、后续提示信息
        if(StringUtils.isBlank(msgCode)){
            return new BusinessTaskResult(SUCCESS_CODE, remarkInfo);
        }
        //附带(多条)、后续提示信息
        return new BusinessTaskResult(SUCCESS_TIPS_CODE, msg, msgCode);
    }

    /**
     * 执行失败 后续不需提示
     * @return
     */
    public static BusinessTaskResult failed(){
        return new BusinessTaskResult(FAIL_CODE, getErrorMsg());
    }

    /**
     * 执行失败 不需后续提示
     * @param exception
     * @return
     */
    public static BusinessTaskResult failed(Throwable exception){
        if(exception instanceof PABusinessException){
            PABusinessException paBusinessException = (PABusinessException) exception;
            //业务异常 可有后续提示
            if(PABusinessErrorCodeBox.BUSINESS.match(paBusinessException)){
                return new BusinessTaskResult(FAIL_CODE, paBusinessException.getMessage());
            }
        }
        //非业务异常
        return new BusinessTaskResult(FAIL_CODE, getErrorMsg());
    }


    public Long getCode() {
        return code;
    }

    public void setCode(Long code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }

    @Override
    public String toString() {
        return "BusinessTaskResult{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", msgCode='" + msgCode + '\'' +
                '}';
    }
}
