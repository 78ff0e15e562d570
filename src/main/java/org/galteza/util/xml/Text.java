package org.galteza.util.xml;

/**
 * An XML Text node
 */
public class Text extends Node
{
  private StringBuffer content;

  /**
   * Create a new Text node from <code>length</code> chars starting at <code>startIndex</code>
   */
  public Text(char[] chars, int startIndex, int length) {
    super(null,null,null);
    content = new StringBuffer(length);
    content.append(chars, startIndex, length);
  }
  
  /**
   * create a new Text node
   */
  public Text(String content) {
    this(content.toCharArray(),0,content.length());
  }
  
  void append2(char[] chars, int startIndex, int length) {
    content.append(chars, startIndex, length);
  }
  
  /**
   * Get string value of the Text node
   */
  public String getValue() {
    return content.toString();
  }

  /**
   * Set a new string value for the text node
   */
  public void setValue(String value) {
    content = new StringBuffer(value);
  }

  

}
