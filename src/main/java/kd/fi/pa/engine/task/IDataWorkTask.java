/*
 * Callable unit of work identified by a key.
 */
package kd.fi.pa.engine.task;

import java.util.concurrent.Callable;

/**
 * 可提交执行的任务
 */
public interface IDataWorkTask<T> extends Callable<T> {

    /**
     * 是否接收父任务的引用
     */
    boolean getUpdateReference();

    Object getTaskKey();
}
