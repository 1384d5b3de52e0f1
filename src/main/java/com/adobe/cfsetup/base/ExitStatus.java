/*
 * Maps the two process outcomes to exit codes: SUCCESS is 0 and FAIL is 1.
 */
package com.adobe.cfsetup.base;

public enum ExitStatus
{
    SUCCESS(0),
    FAIL(1);

    Integer val;

    ExitStatus(Integer val)
    {
        this.val = val;
    }

    public Integer getVal()
    {
        return val;
    }
}
