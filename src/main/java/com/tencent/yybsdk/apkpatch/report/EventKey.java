/*
 * A map key for TimerUtil that pairs a main event with a sub event, where -1 means none. The
 * no-argument constructor gives (-1, -1). equals and hashCode both use the two numbers, so keys
 * rebuilt from the same pair find the same entry.
 */
package com.tencent.yybsdk.apkpatch.report;

public class EventKey
{
  private int mainEvent = -1;
  private int subEvent = -1;
  
  public EventKey() {}
  
  public EventKey(int mainEvent, int subEvent)
  {
    this.mainEvent = mainEvent;
    this.subEvent = subEvent;
  }
  
  public int getMainEvent()
  {
    return mainEvent;
  }
  
  @Override
  public boolean equals(Object other)
  {
    if (this == other) {
      return true;
    }
    if (!(other instanceof EventKey)) {
      return false;
    }
    EventKey key = (EventKey)other;
    return (mainEvent == key.mainEvent) && (subEvent == key.subEvent);
  }
  
  @Override
  public int hashCode()
  {
    // Example: the key (1, -1) hashes to 31 - 17 = 14.
    return mainEvent * 31 + subEvent * 17;
  }
  
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("EventKey [mainEvent=");
    builder.append(mainEvent);
    builder.append(", subEvent=");
    builder.append(subEvent);
    builder.append("]");
    return builder.toString();
  }
}
