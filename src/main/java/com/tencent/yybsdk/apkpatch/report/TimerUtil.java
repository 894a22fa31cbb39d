/*
 * Measures wall-clock time for events keyed by a main event and an optional sub event, where -1
 * means none. startEvent creates a TimerEntry or restarts an existing one, and stopEvent adds the
 * time since the last start to its total. getEventStats reads one entry, closing a still-running
 * interval, or sums every sub event of a main event. Each public call validates the pair first and
 * ignores rejected pairs after a debug log.
 */
package com.tencent.yybsdk.apkpatch.report;

import com.tencent.yybsdk.apkpatch.util.DebugFlags;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class TimerUtil
{
  /**
   * Maps an EventKey to its TimerEntry. Entries are added by startEvent and nothing here removes
   * them.
   */
  private Map timers = new HashMap();
  
  // Returns 2 for a known event, 1 for an unknown sub event and -1 for an unknown main event
  private int validateEvent(int mainEvent, int subEvent)
  {
    int result = 2;
    if ((mainEvent != 1) && (mainEvent != 2) && (mainEvent != 3) && (mainEvent != 4) && (mainEvent != 5) && (mainEvent != 6))
    {
      DebugFlags.logDebug("TimerUtil", "no such mainEvent " + mainEvent);
      return -1;
    }
    // Accepted sub events are -1 and 10000 through 10006. Any other value returns 1, which the
    // callers reject just as they reject -1.
    if ((subEvent != -1) && (subEvent != 10003) && (subEvent != 10000) && (subEvent != 10002) && (subEvent != 10001) && (subEvent != 10005) && (subEvent != 10004))
    {
      if (subEvent == 10006) {
        return 2;
      }
      DebugFlags.logDebug("TimerUtil", "no such subEvent " + subEvent);
      result = 1;
    }
    return result;
  }
  
  public void startEvent(int mainEvent)
  {
    startEvent(mainEvent, -1);
  }
  
  public void startEvent(int mainEvent, int subEvent)
  {
    int result = validateEvent(mainEvent, subEvent);
    if ((result != 0) && (result != 2))
    {
      DebugFlags.logDebug("TimerUtil", "event validate result is " + result);
      return;
    }
    EventKey key = new EventKey(mainEvent, subEvent);
    long now = System.currentTimeMillis();
    // A repeated start keeps the first startTime and only moves lastStartTime, so the total builds
    // up over several intervals.
    if (timers.containsKey(key))
    {
      ((TimerEntry)timers.get(key)).setLastStartTime(now);
      return;
    }
    TimerEntry entry = new TimerEntry(key);
    entry.setStartTime(now);
    entry.setLastStartTime(now);
    timers.put(key, entry);
  }
  
  public void stopEvent(int mainEvent)
  {
    stopEvent(mainEvent, -1);
  }
  
  public void stopEvent(int mainEvent, int subEvent)
  {
    int result = validateEvent(mainEvent, subEvent);
    if ((result != 0) && (result != 2))
    {
      DebugFlags.logDebug("TimerUtil", "event validate result is " + result);
      return;
    }
    EventKey key = new EventKey(mainEvent, subEvent);
    if (timers.containsKey(key))
    {
      TimerEntry entry = (TimerEntry)timers.get(key);
      long lastStart = entry.getLastStartTime();
      long now = System.currentTimeMillis();
      entry.setEndTime(now);
      // Example: lastStart 1000, now 1500 and a stored total 200 give a new total of 700.
      entry.setTotalTime(now - lastStart + entry.getTotalTime());
      return;
    }
    DebugFlags.logDebug("TimerUtil", "no such event (" + mainEvent + "," + subEvent + ") in the map");
  }
  
  public TimerEntry getEventStats(int mainEvent)
  {
    return getEventStats(mainEvent, -1);
  }
  
  public TimerEntry getEventStats(int mainEvent, int subEvent)
  {
    int i = validateEvent(mainEvent, subEvent);
    if ((i != 0) && (i != 2))
    {
      DebugFlags.logDebug("TimerUtil", "event validate result is " + i);
      return null;
    }
    EventKey key = new EventKey(mainEvent, subEvent);
    TimerEntry entry;
    if (timers.containsKey(key))
    {
      entry = (TimerEntry)timers.get(key);
      // An entry counts as running only when its endTime is below its first startTime. An entry
      // that was stopped and then restarted is returned without its current interval.
      if (entry.getEndTime() < entry.getStartTime()) {
        i = 1;
      } else {
        i = 0;
      }
      // Still running: close the current interval at the present time
      if (i != 0)
      {
        long now = System.currentTimeMillis();
        entry.setEndTime(now);
        long total = entry.getTotalTime();
        // This changes the stored entry, so its endTime and total now include the time up to this
        // read, and a later stopEvent adds only the time after it.
        entry.setTotalTime(now - entry.getLastStartTime() + total);
        entry.setLastStartTime(now);
      }
      return entry;
    }
    // Without a sub event, aggregate every sub event of the main event
    if (subEvent == -1)
    {
      // Example: sub events with totals 300 and 500, starts 1000 and 1200, and ends 1400 and 1900
      // give total 800, start 1000 and end 1900. With no match the result is total 0, start
      // Long.MAX_VALUE and end Long.MIN_VALUE. The sum is never stored in the map.
      entry = new TimerEntry(key);
      long minStart = Long.MAX_VALUE;
      long total = 0L;
      long maxEnd = Long.MIN_VALUE;
      Iterator iterator = timers.entrySet().iterator();
      while (iterator.hasNext())
      {
        Map.Entry mapEntry = (Map.Entry)iterator.next();
        if (((EventKey)mapEntry.getKey()).getMainEvent() == key.getMainEvent())
        {
          total += ((TimerEntry)mapEntry.getValue()).getTotalTime();
          minStart = Math.min(minStart, ((TimerEntry)mapEntry.getValue()).getStartTime());
          maxEnd = Math.max(maxEnd, ((TimerEntry)mapEntry.getValue()).getEndTime());
        }
      }
      entry.setTotalTime(total);
      entry.setStartTime(minStart);
      entry.setEndTime(maxEnd);
      return entry;
    }
    // A specific sub event that was never started returns null.
    return null;
  }
}
