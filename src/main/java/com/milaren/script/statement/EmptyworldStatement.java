/*
 * Resets state according to a keyword read from the tag's "type" parameter, defaulting to
 * "fullconfig". "vbis" resets the whole manager, "fullconfig" resets the configuration, and
 * "contentonly" only clears the configuration's contents.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

public class EmptyworldStatement implements ScriptStatement {

    public static final String TAGNAME = "emptyworld";

    public static final String RESETTYPE_VBIS = "vbis";
    public static final String RESETTYPE_CONFIG = "fullconfig";
    public static final String RESETTYPE_CLEAR = "contentonly";

    private static final String DEFAULT_RESETTYPE = RESETTYPE_CONFIG;

    private final String type;

    public EmptyworldStatement(Tag tag) {
        type =
            tag.getParameter("type", DEFAULT_RESETTYPE);
    }

    public EmptyworldStatement(String type) {
        this.type = type;
    }

    @Override
    public void execute(ScriptPlayer scriptPlayer) {
        // Matching ignores case, so "VBIS" also selects the manager reset; a type matching none of
        // the three keywords does nothing.
        if (type.equalsIgnoreCase(RESETTYPE_VBIS)) {
            scriptPlayer.getManager().reset();

        } else if (type.equalsIgnoreCase(RESETTYPE_CONFIG)) {
            scriptPlayer.getManager().getConfiguration().reset();

        } else if (type.equalsIgnoreCase(RESETTYPE_CLEAR)) {
            scriptPlayer.getManager().getConfiguration().clearConfiguration();
        }
    }

    @Override
    public Tag toXML() {
        Tag tag = Tag.createTag(TAGNAME);
        // A null type is left out of the written tag.
        if (type!=null){
            tag.setParameter("type", type);
        }
        return tag;
    }

}
