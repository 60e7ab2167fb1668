/*
 * Inserts a single component of the type named by the tag's "type" parameter into the
 * configuration, and writes that type back out as an "insert" tag.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

public class InsertStatement implements ScriptStatement {

    private static final org.slf4j.Logger logger =
        org.slf4j.LoggerFactory.getLogger(
            "com.milaren.script.statement."
        );

    public static final String TAGNAME = "insert";

    private String type = null;

    public InsertStatement(Tag tag) {
        parse(tag);
    }
    public InsertStatement(String type) {
        this.type = type;
    }

    private void parse(Tag tag) {
        type = tag.getParameter("type");
        // A missing type is logged here, but the statement is still built and type stays null.
        if (type == null) {
            logger.error("type=null");
            return;
        }
    }

    /* (non-Javadoc)
     * @see com.milaren.script.statement.ScriptStatement#execute(com.milaren.script.ScriptPlayer)
     */
    @Override
    public void execute(ScriptPlayer scriptPlayer) {
        scriptPlayer.getManager().getConfiguration().insertComponent(type);

    }
    @Override
    public Tag toXML() {
        Tag tag = Tag.createTag(TAGNAME);
        // The type is written exactly as given, so a statement built from a String round-trips
        // through its tag.
        tag.setParameter("type", type);
        return tag;
    }


}
