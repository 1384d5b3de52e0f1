/*
 * Declares two string getters, getType and getStructIdx, for implementers to supply.
 */
package com.adobe.cfsetup.base;

public interface DynamicAttribsSetting
{
    String getType();

    String getStructIdx();
}
