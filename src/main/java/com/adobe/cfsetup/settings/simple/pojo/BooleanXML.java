/*
 * Renders a named setting as a var element whose boolean child carries the value, unescaped, in
 * its value attribute.
 */
package com.adobe.cfsetup.settings.simple.pojo;

public class BooleanXML extends XMLNode {

    public BooleanXML(String name, String value) {
        super(name, value);
    }

    public String toString(){
      return "<var name=\"" + super.getName() + "\">\n"+
                "<boolean value=" + "\"" + super.getValue() + "\"" + "/>\n"+
            "</var>";
    }
}
