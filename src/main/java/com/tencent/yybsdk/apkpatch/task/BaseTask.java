/*
 * A worker task: run does the work, errors go to the task listener, and the files and
 * (de)inflaters come from the task resources.
 */
package com.tencent.yybsdk.apkpatch.task;

public abstract class BaseTask
  implements Runnable
{
  protected TaskListener taskListener;
  protected TaskResources taskResources;
  
  public void setListener(TaskListener listener)
  {
    taskListener = listener;
  }
  
  public void setPool(TaskResources pool)
  {
    taskResources = pool;
  }
  
  /**
   * Hands a code from outside run to the listener.
   */
  public abstract void reportError(int code);
}
