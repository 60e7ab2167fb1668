/*
 * Passes the name from the tag's "name" parameter to the script player's lockGeoUnit. The
 * statement holds only that name and writes it back under the "lockmmcomponent" tag.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

public class LockGeoUnitStatement implements ScriptStatement {

    private static final org.slf4j.Logger logger =
        org.slf4j.LoggerFactory.getLogger(
            "com.milaren.script.statement."
    );

    public static final String TAGNAME = "lockmmcomponent";

    private String name;

    public LockGeoUnitStatement(Tag tag) {
        parse(tag);
    }

    public LockGeoUnitStatement(String name) {
        this.name = name;
    }
    public void parse(Tag tag) {
        name = tag.getParameter("name");
        // A missing name is logged, but the object is still built with a null name.
        if (name == null) {
            logger.error("parse: name=null");
            return;
        }
    }

    /* (non-Javadoc)
     * @see com.milaren.script.statement.ScriptStatement#execute(com.milaren.script.ScriptPlayer)
     */
    @Override
    public void execute(ScriptPlayer scriptPlayer) {
        scriptPlayer.lockGeoUnit(name);
    }

    @Override
    public Tag toXML() {
        Tag tag = Tag.createTag(TAGNAME);
        tag.setParameter("name", name);
        return tag;
    }

}
