/*
 * Hands out reusable instances of one class built through its no-argument constructor. Idle
 * objects sit on a linked free list, and checked-out ones sit in a table keyed by the object
 * itself. When the free list runs dry, getObject creates a new batch twice the previous batch
 * size.
 */
package com.ixvetro.utils;

import java.util.Hashtable;

public class ObjectPool  {

  private static class Link {
    Object obj = null;
    Link next = null;
    public Link (Object obj, Link next) {
      this.obj = obj;
      this.next = next;
    }
  }

  private static int DEFAULT_START_SIZE = 64;
  private static int GROWTH_FACTOR = 2;
  private Link pool = null;
  private Hashtable inUse = new Hashtable ();
  private int startSize;
  private int size;
  private int created;
  private Class type;
  private Object lock = new Object();
  public ObjectPool(Class type) {
    this (DEFAULT_START_SIZE, type);
  }
  public ObjectPool (int startSize, Class type) {
    if (startSize <= 0) {
      throw new IllegalArgumentException ("Start size must be > 0");
    }
    this.startSize = startSize;
    this.type = type;
  }
  public void initialize () {
    synchronized (lock) {
      if (size == 0) {
        size = startSize;
        fillPool ();
      }
    }
  }
  public Object getObject () {
    synchronized (lock) {
      if (pool == null) {
        // With start size 64, the first batch holds 64 objects, and once all are out the next call
        // creates 128 more; size then reports 128, the latest batch, while created is 192.
        size = size > 0 ? size * GROWTH_FACTOR : startSize;
        fillPool();
      }
      Link l = pool;
      pool = pool.next;
      l.next = null;
      inUse.put (l.obj, l);
      return l.obj;
    }
  }
  public void releaseObject (Object o) {
    synchronized (lock) {
      // Objects not currently checked out, including a second release of the same object, are
      // ignored.
      Link l = (Link)inUse.remove (o);
      if (l != null) {
        l.next = pool;
        pool = l;
      }
    }
  }
  public int size ()  {
    return size;
  }
  public int available () {
    return created - inUse.size();
  }
  public Class getObjectType () {
    return type;
  }
  protected Object newObject () {
    try {
      return type.newInstance ();
    } catch (IllegalAccessException iae) {
      throw new IllegalStateException (iae.toString());
    } catch (InstantiationException ie) {
      throw new IllegalStateException (ie.toString());
    }
  }
  private void fillPool () {
    synchronized (lock) {
      for (int i = 0; i<size; i++) {
        pool = new Link (newObject(), pool);
        created++;
      }
    }
  }
}
