/*
 * Renders a named setting as a var element holding a number element with the raw value text,
 * unescaped.
 */
package com.adobe.cfsetup.settings.simple.pojo;

public class NumberXML extends XMLNode {

    public NumberXML(String name, String value) {
        super(name, value);
    }

    public String toString(){
          return "<var name=\"" + super.getName() + "\">\n"+
                    "<number>" + super.getValue() + "</number>\n"+
                "</var>";
    }
}
