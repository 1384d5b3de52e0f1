/*
 * Renders a named setting as a var element wrapping a string element whose value text is
 * XML-escaped.
 */
package com.adobe.cfsetup.settings.simple.pojo;

public class StringXML extends XMLNode{

  public StringXML(String name, String value) {
    super(name, value);
  }

  public String toString(){
      return "<var name=\"" + super.getName() + "\">\n"+ "<string>" + escapeXml(String.valueOf(super.getValue())) + "</string>\n"+
      "</var>";
  }

  /**
   * Replaces & first, so the entities added by the later replacements are not escaped a second
   * time.
   */
  private static String escapeXml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
