package com.adobe.cfsetup.settings.simple.pojo;

/**
 * Renders a setting as a var element wrapping a string element.
 */
public class StringXML extends XMLNode{

  public StringXML(String name, String value) {
    super(name, value);
  }

  public String toString(){
      return "<var name=\"" + super.getName() + "\">\n"+ "<string>" + super.getValue() + "</string>\n"+
      "</var>";
  }
}
