package org.galteza.util.xml;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.galteza.util.OrderedMap;

/*
 * A special OrderedMap which only allows keys of class Attribute and
 * values of class String - anything else is assumed to be a mistake
 * and throws an IllegalArgumentException
 */
class AttributeMap extends OrderedMap
{
  private final Node owner;

  AttributeMap(Node owner) {
    super();
    this.owner = owner;
  }

  public void putAll(Collection c) {
    for (Iterator i=c.iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry)i.next();
      put(e.getKey(),e.getValue());
    }
  }
  
  public Object put(Object key, Object value) {
    if (!(key instanceof Attribute))
      throw new IllegalArgumentException();
    if (!(value instanceof String))
      throw new IllegalArgumentException();
    return super.put(key,value);
  }
  
}
