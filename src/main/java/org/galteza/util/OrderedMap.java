package org.galteza.util;

import java.util.LinkedHashMap;

/**
 * A Map that keeps its entries in the order they were first put. Keys are compared by equals.
 */
public class OrderedMap extends LinkedHashMap
{
  public OrderedMap() {
    super();
  }
}
