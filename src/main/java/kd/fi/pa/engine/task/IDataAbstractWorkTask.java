package kd.fi.pa.engine.task;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Task lifecycle. call() runs initializeTaskJob, stage 2, doTaskJob, stage 9. On an exception it
 * runs onException and stage 10, then rethrows only when throwException is set; otherwise it
 * returns taskResult as it stands.
 */
public abstract class IDataAbstractWorkTask<T> implements IDataWorkTask<T> {

    private static final Log logger = LogFactory.getLog(IDataAbstractWorkTask.class);

    protected final Object taskKey;

    protected T taskResult;

    protected IDataWorkTaskExceptionListener exceptionListener;

    protected Throwable exception;

    protected boolean updateReference = true;

    protected boolean throwException = true;

    public IDataAbstractWorkTask(Object taskKey) {
        this.taskKey = taskKey;
    }

    protected abstract T doTaskJob();

    protected void initializeTaskJob() {
    }

    protected void updateTaskStageCode(int newStageCode) {
        logger.info(String.format("[FI-PA]TaskExecute task:%s stage:%s", this, newStageCode));
    }

    protected boolean onException(Throwable exception) {
        return exceptionListener == null || exceptionListener.onError(exception);
    }

    @Override
    public T call() {
        try {
            initializeTaskJob();
            updateTaskStageCode(2);
            // taskResult is set before stage 9, which reads it.
            taskResult = doTaskJob();
            updateTaskStageCode(9);
        } catch (RuntimeException e) {
            onException(e);
            updateTaskStageCode(10);
            if (throwException) {
                throw e;
            }
        }
        return taskResult;
    }

    @Override
    public boolean getUpdateReference() {
        return updateReference;
    }

    @Override
    public Object getTaskKey() {
        return taskKey;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{taskKey=" + taskKey + '}';
    }
}
