/*
 * The work that TaskUtil.loadingTask runs while its loading dialog shows.
 */
package com.torderia.common.utils.task;

public interface TaskDelegator {
    //在工作线程中执行
    void processTask();
}
