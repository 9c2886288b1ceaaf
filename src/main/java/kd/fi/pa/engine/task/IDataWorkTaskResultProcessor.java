package kd.fi.pa.engine.task;

/**
 * 子任务结果处理
 */
public interface IDataWorkTaskResultProcessor<T> {

    /**
     * @param result may be null
     */
    void processWorkTaskResult(int taskIndex, IDataWorkTask<T> task, T result);
}
