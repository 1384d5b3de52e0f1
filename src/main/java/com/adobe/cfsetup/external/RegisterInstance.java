/*
 * Contract mapping aliases to instance paths and CF homes: selecting, registering or updating, and
 * deleting an alias, and reading the version for a CF home.
 */
package com.adobe.cfsetup.external;

import com.adobe.cfsetup.constants.CFVersions;

public interface RegisterInstance {
	
	public String selectInstance(String alias, String instPath);
	
	public String getInstancePath(String alias);
	
	public CFVersions getCFVersionFromJar(String currentCFHome);
	
	public String getSelectedInstanceCFHome(String alias);

	public boolean registerInstance(String currentCFHome, String alias,boolean update);

	public boolean deleteAlias(String alias);
}
