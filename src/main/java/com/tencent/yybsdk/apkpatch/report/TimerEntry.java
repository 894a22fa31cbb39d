/*
 * The times TimerUtil keeps for one event: the first start, the start of the running interval,
 * the last end and the total of all closed intervals, which is the event's cost.
 */
package com.tencent.yybsdk.apkpatch.report;

public class TimerEntry
{
  private final EventKey key;
  private long startTime;
  private long lastStartTime;
  private long endTime;
  private long totalTime;
  
  public TimerEntry(EventKey key)
  {
    this.key = key;
  }
  
  public long getStartTime()
  {
    return startTime;
  }
  
  public void setStartTime(long startTime)
  {
    this.startTime = startTime;
  }
  
  public long getLastStartTime()
  {
    return lastStartTime;
  }
  
  public void setLastStartTime(long lastStartTime)
  {
    this.lastStartTime = lastStartTime;
  }
  
  public long getEndTime()
  {
    return endTime;
  }
  
  public void setEndTime(long endTime)
  {
    this.endTime = endTime;
  }
  
  public long getTotalTime()
  {
    return totalTime;
  }
  
  public void setTotalTime(long totalTime)
  {
    this.totalTime = totalTime;
  }
  
  public long getCost()
  {
    return totalTime;
  }
  
  @Override
  public String toString()
  {
    return key + " start=" + startTime + " end=" + endTime + " total=" + totalTime;
  }
}
