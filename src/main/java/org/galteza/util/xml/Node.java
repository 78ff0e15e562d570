package org.galteza.util.xml;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Superclass for XML classes which can be part of an XML tree, such as
 * {@link Text} nodes.
 */
public class Node
{
  private final String uri, prefix, localName;
  private final List kids;
  private final Map attributes;
  Node parent;

  /**
   * Construct a new Node with the given URI and localName and no explicit prefix.
   * The prefix is then looked up from the mappings held by this Node or its ancestors.
   */
  public Node(String uri, String localName) {
    this(uri,null,localName);
  }
  
  /**
   * Construct a new Node with the given URI, prefix and localName.
   */
  public Node(String uri, String prefix, String localName) {
    this.uri = uri;
    this.prefix = prefix;
    this.localName = localName; 
    this.kids = new KidList(this);
    this.attributes = new AttributeMap(this);
  }
  
  /**
   * Returns a list of the Children of this Node.
   * You can manipulate the list using its <code>add()</code>, 
   * <code>remove()</code> etc methods. A Node added to the list is
   * removed from its previous parent and gets this Node as its parent.
   */
  public List getKids() { return kids; }

  /**
   * Return a Map of this Node's Attributes and attribute values.
   * <p>The order of attributes in the map is preserved. Entries in the map must 
   * have a key of {@link Attribute} and a value of <code>String</code>, or an 
   * <code>IllegalArgumentException</code> will be thrown.
   */
  public Map getAttributes() { return attributes; }

  /**
   * Parse a string in the form <code>"localName"</code>
   * or <code>"rawPrefix:localName"</code> into a {@link Attribute} for the
   * given node
   */
  Attribute parseAttribute(String rawName) {
    int c = rawName.indexOf(':');
    String prefix=null, uri = null;
    if (c < 0) {
      uri = this.uri;;
    } else {
      prefix = rawName.substring(0,c);
      rawName = rawName.substring(c+1);
      uri = findURI(prefix);
    }
    return new Attribute(uri,prefix,rawName,this);
  }

  /**
   * return the value of the given attribute.
   * @param namespaceURI the namespace URI of the attribute, or null
   * @param localName the local part of the attribute
   * @return the value of the given attribute, or null if none set.
   */
  public String getAttribute(String namespaceURI, String localName) {
    return getAttributeValue(new Attribute(namespaceURI,null,localName,this));
  }
  
  /**
   * return the value of the given attribute, if any.
   * @param rawName the name of the attribute, either
   *<code>"localName"</code> or <code>"rawPrefix:localName"</code>
   * @return the value of the given attribute, or null if none set.
   */
  public String getAttribute(String rawName) {
    return getAttributeValue(parseAttribute(rawName));
  }
  
  String getAttributeValue(Attribute attr) {
    return (String)getAttributes().get(attr);
  }
  
  /**
   * Set the value of the given localName, in the given URI.
   * A null value removes the attribute.
   */
  public void setAttribute(String namespaceURI, String localName, String value) {
    setAttributeValue(new Attribute(namespaceURI,null,localName,this),value);
  }
  
  /**
   * Set the value of the given attribute. A null value removes the attribute.
   * @param rawName the name of the attribute, either
   * <code>"localName"</code> or <code>"rawPrefix:localName"</code>
   */
  public void setAttribute(String rawName, String value) {
    setAttributeValue(parseAttribute(rawName),value);
  }
  
  void setAttributeValue(Attribute attr, String value) {
    if (value == null) {
      getAttributes().remove(attr);
    } else {
      getAttributes().put(attr, value);
    }
  }
  
  /**
   * Get the local name of the Node.
   */
  public String getLocalName() {
    return localName;
  }
 
  public Node getFirstKid() {
    return kids.size() == 0 ? null : (Node)kids.get(0);
  }

  /**
   * Get the first kid of this Node whose class is exactly the element class,
   * which is loaded by name and cached on first use.
   */
  public Node getFirstElementKid() {
    for (int i=0;i<kids.size();i++)
      if (kids.get(i).getClass() == (cachedClass == null ? (cachedClass = loadClass(Node.strings[28])) : cachedClass))
        return (Node)kids.get(i);
    return null;
  }

  public Node getLastKid() {
    return kids.size() == 0 ? null : (Node)kids.get(kids.size()-1);
  }
  
  public Node getParent() {
    return parent;
  }

  /**
   * Get the URI of this Node. If none was given but a prefix was, the URI
   * is looked up from the prefix mapping defined at this Node or any ancestors.
   * @return the namespace of the Node, possibly null
   */
  public String getURI() { 
    if (uri == null && prefix != null)
      return findURI(prefix);
    return uri;
  }
  
  public String getPrefix() {
    if (prefix == null && uri != null)
      return findPrefix(uri);
    return prefix;
  }

  /**
   * Find the prefix at this node or any ancestor for the given namespace,
   * as declared by the namespace-declaring attributes.
   * @return The string of the prefix, or null if no match.
   */
  String findPrefix(String uri) {
    if (uri == null)
      return null;
    for (Iterator i = getAttributes().entrySet().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry)i.next();
      Attribute key = (Attribute)e.getKey();
      String val = (String)e.getValue();
      if (Node.strings[27].equals(key.rawPrefix()) && uri.equals(val))
        return key.getLocalName();
    }
    return getParent() == null ? null : getParent().findPrefix(uri);
  }

  /**
   * Find the namespace at this node or any ancestor for the given prefix,
   * as declared by the namespace-declaring attributes. Two prefixes map
   * to fixed namespaces.
   * @return The URI for the given prefix, or null if it cannot be found.
   */
  String findURI(String prefix) {
    if (Node.strings[27].equals(prefix))
      return Node.strings[26];
    if (Node.strings[15].equals(prefix))
      return Node.strings[5];
    for (Iterator i = getAttributes().entrySet().iterator(); i.hasNext(); ) {
      Map.Entry e = (Map.Entry)i.next();
      Attribute key = (Attribute)e.getKey();
      String val = (String)e.getValue();
      if (prefix == null && Node.strings[27].equals(key.getLocalName()))
        return val;
      if (Node.strings[27].equals(key.rawPrefix()) && prefix.equals(key.getLocalName()))
        return val;
    }
    return getParent() == null ? null : getParent().findURI(prefix);
  }

  /*
   * For a given name, return the corresponding name from a fixed table.
   * Returns null if there is no correspondance.
   */
  String translateName(String name) {
    if (name.equals(Node.strings[5]))
      return Node.strings[15];
    if (name.equals(Node.strings[0]))
      return Node.strings[6];
    if (name.equals(Node.strings[1]))
      return Node.strings[9];
    if (name.equals(Node.strings[10]))
      return Node.strings[18];
    if (name.equals(Node.strings[8]))
      return Node.strings[25];
    if (name.equals(Node.strings[12]))
      return Node.strings[23];
    if (name.equals(Node.strings[4]))
      return Node.strings[2];
    if (name.equals(Node.strings[20]))
      return Node.strings[7];
    if (name.equals(Node.strings[13]))
      return Node.strings[16];
    if (name.equals(Node.strings[21]))
      return Node.strings[24];
    if (name.equals(Node.strings[11]))
      return Node.strings[14];
    if (name.equals(Node.strings[19]))
      return Node.strings[3];
    if (name.equals(Node.strings[17]))
      return Node.strings[22];
    return null;
  }
  
  /**
   * Set the prefix for the given URI, defined at this Node, by setting
   * the matching namespace-declaring attribute.
   */
  public void setPrefixMapping(String prefix, String uri) {
    setAttribute(Node.strings[29]+prefix, uri);
  }
  
  public String toString() {
    return Node.strings[32]+uri+Node.strings[30]+prefix+Node.strings[31]+localName+"";
  }
  
  /*
   * Class loaded by name for getFirstElementKid, cached after the first lookup
   */
  static Class cachedClass;
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }


  /*
   * Trivially obfuscated strings
   */
  private static String[] strings={
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
    unscramble(toScrambledChars("")),
  };

  private static char[] toScrambledChars(String s) {
    char[] result=s.toCharArray();
    if (result.length < 2)
      result[0]=(char)(result[0]^0x42);
    return result;
  }
  
  private static String unscramble(char result[]) {
    for(int i=0,l=result.length;i<l;i++)
      result[i]=(char)(result[i]^(int)(i%5==3?0x1b:i%5==2?0x3e:i%5==1?0x56:i%5==0?0x08:0x42));
    return new String(result).intern();
  }
}
