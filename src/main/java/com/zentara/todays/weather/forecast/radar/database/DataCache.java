/*
 * Process-wide in-memory store for passing objects between components, kept in three separate maps
 * keyed by class, int tag or String tag. push adds or replaces an entry, get reads it, and pop
 * reads and removes it. Each map is created on its first push of that kind, so get or pop before
 * such a push throws NullPointerException.
 */
package com.zentara.todays.weather.forecast.radar.database;

import java.util.HashMap;
import java.util.Map;

public class DataCache {
  private static DataCache instance;
  private Map<Class<?>, Object> dataMap;
  private Map<Integer, Object> dataListMap;
  private Map<String, Object> stringTagMap;

  /**
   * Double-checked creation on the class lock; the maps themselves are not synchronized.
   */
  public static DataCache getInstance() {
    if (instance == null) {
      synchronized (DataCache.class) {
        if (instance == null) {
          instance = new DataCache();
        }
      }
    }
    return instance;
  }


  public Map<String, Object> getStringTagMap() {
    return stringTagMap;
  }

  public <T> void push(T dataType) {
    if (dataMap == null) {
      dataMap = new HashMap<>();
    }
    // Keyed by the exact runtime class, so there is one object per class, and a subclass instance
    // is not found under its parent class.
    dataMap.put(dataType.getClass(), dataType);
  }

  public <T> T pop(Class classType) {
    Object data = dataMap.get(classType);
    dataMap.remove(classType);
    return (T) data;
  }

  public <T> T get(Class classType) {
    return (T) dataMap.get(classType);
  }

  public <T> void push(int tag, T dataType) {
    if (dataListMap == null) {
      dataListMap = new HashMap<>();
    }
    dataListMap.put(tag, dataType);
  }

  public <T> T pop(int tag) {
    Object data = dataListMap.get(tag);
    dataListMap.remove(tag);
    return (T) data;
  }

  public <T> T get(int tag) {
    return (T) dataListMap.get(tag);
  }


  public <T> void push(String tag, T dataType) {
    if (stringTagMap == null) {
      stringTagMap = new HashMap<>();
    }
    stringTagMap.put(tag, dataType);
  }

  public <T> T pop(String tag) {
    Object data = stringTagMap.get(tag);
    stringTagMap.remove(tag);
    return (T) data;
  }

  public <T> T get(String tag) {
    return (T) stringTagMap.get(tag);
  }

}
