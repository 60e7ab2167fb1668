/*
 * Callback interface through which one string of results is passed back.
 */
package com.milaren.core.system;

public interface ResultReporter {
    public void reportResult(String results);

}
