/*
 * Immutable holder of a language code and a configuration file extension; the no-argument
 * constructor uses id "default", language "en" and extension "3dc".
 */
package com.milaren.core.proto;

public class GlobalSystemData extends SystemData.SystemSubData {

    private final String lang;
    private final String configExtension;

    public GlobalSystemData() {
        this("default", "en", "3dc");
    }
    
    public GlobalSystemData( String id, String lang, String extension ) {
        super(id,id,22);
        this.lang = lang;
        this.configExtension = extension;
    }

    public String getLanguage() {
        return this.lang;
    }
    public String getConfigExtension() {
        return this.configExtension;
    }
}
