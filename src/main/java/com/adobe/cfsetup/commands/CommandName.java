/*
 * Lists nine command kinds as plain constants with no behaviour.
 */
package com.adobe.cfsetup.commands;

public enum CommandName {
  SET, ADD, IMPORT, GET, EXPORT, SELECT, ALIAS, SHOW, DELETE;
}
