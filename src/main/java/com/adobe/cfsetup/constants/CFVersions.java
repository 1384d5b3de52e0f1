/*
 * Enumerates five server release versions, each storing a label equal to its own constant name.
 */
package com.adobe.cfsetup.constants;

public enum CFVersions {

    CF2016("CF2016"),
    CF2018("CF2018"),
    CF2021("CF2021"),
    CF2023("CF2023"),
    CF2025("CF2025");
    
    
    private String name;
    private CFVersions(String name) {
        this.name = name;
    }
}
