package org.galteza.util.xml;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/*
 * A special ArrayList which, in addition to avoiding duplicates,
 * sets its owner as the parent of the Node added to it (and removes
 * it from the old parent if any). Also it only allows Nodes -
 * any other classes are assumed to be mistakes and throw an IllegalArgumentException
 */
class KidList extends ArrayList
{
  private final Node owner;
  private static String duplicateKidMessage =
    unscramble(toScrambledChars(""));

  KidList(Node owner) {
    super();
    this.owner = owner;
  }

  public boolean addAll(Collection c) {
    for (Iterator i=c.iterator(); i.hasNext(); ) {
      add(i.next());
    }
    return true;
  }

  public boolean add(Object newNode) {
    add(size(),newNode);
    return true;
  }

  public Object set(int index, Object newNode) {
    if (!(newNode instanceof Node))
      throw new IllegalArgumentException();
    if (contains(newNode))
      throw new IllegalArgumentException(duplicateKidMessage);
    if (((Node)newNode).getParent() != null)
      ((Node)newNode).getParent().getKids().remove(newNode);
    ((Node)newNode).parent = owner;
    return super.set(index,newNode);
  }

  public void add(int index, Object newNode) {
    if (!(newNode instanceof Node))
      throw new IllegalArgumentException();
    if (contains(newNode))
      throw new IllegalArgumentException(duplicateKidMessage);
    if (((Node)newNode).getParent() != null)
      ((Node)newNode).getParent().getKids().remove(newNode);
    ((Node)newNode).parent = owner;
    super.add(index,newNode);
  }
  private static char[] toScrambledChars(String s) {
    char[] result=s.toCharArray();
    if (result.length < 2)
      result[0]=(char)(result[0]^0x61);
    return result;
  }

  private static String unscramble(char s[]) {
    for(int i=0,l=s.length;i<l;i++)
      s[i]=(char)(s[i]^(int)(i%5==3?0x5d:i%5==2?0x55:i%5==1?0x07:i%5==0?0x6f:0x61));
    return new String(s).intern();
  }

}
