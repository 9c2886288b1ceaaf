package kd.fi.pa.engine.task;

/**
 * 任务异常监听
 */
@FunctionalInterface
public interface IDataWorkTaskExceptionListener {

    /**
     * @return true when the error is handled
     */
    boolean onError(Throwable exception);
}
