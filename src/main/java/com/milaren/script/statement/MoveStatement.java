/*
 * Passes a three-value array, read from the tag's "xval", "yval" and "zval" parameters, to the
 * selected component's Movable. The component whose ID is "world" is refused. toXML writes each
 * value back through string concatenation.
 */
package com.milaren.script.statement;

import com.milaren.core.ComponentState;
import com.milaren.core.Movable;
import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

public class MoveStatement implements ScriptStatement {

    private static final org.slf4j.Logger logger =
        org.slf4j.LoggerFactory.getLogger(
            "com.milaren.script.statement."
        );

    public static final String TAGNAME = "move";

    private float[] move;

    public MoveStatement(Tag tag) {
        parse(tag);
    }

    public MoveStatement(float[] value) {
        move = value;
    }

    /**
     * All three parameters are checked before the array is created, so parsing stops at the first
     * missing one and move keeps its previous value.
     */
    private void parse(Tag tag) {
        String xval = tag.getParameter("xval");
        String yval = tag.getParameter("yval");
        String zval = tag.getParameter("zval");
        if (xval == null) {
            logger.error("parse: xval=null");
            return;
        }
        if (yval == null) {
            logger.error("parse: yval=null");
            return;
        }
        if (zval == null) {
            logger.error("parse: zval=null");
            return;
        }
        move = new float[3];
        // Indexes 0, 1 and 2 hold x, y and z in that order, matching the order used in toXML.
        move[0] = ParserUtil.parseFloat(xval);
        move[1] = ParserUtil.parseFloat(yval);
        move[2] = ParserUtil.parseFloat(zval);
    }

    /* (non-Javadoc)
     * @see com.milaren.script.statement.ScriptStatement#execute(com.milaren.script.ScriptPlayer)
     */
    @Override
    public void execute(ScriptPlayer scriptPlayer) {
        if (
            !(
                scriptPlayer.getSelectedComponent().getID().equals( // TODO id as key
                    "world"
                )
            )
        ) {
            Movable mover = ((ComponentState)scriptPlayer.getSelectedComponent()).getMover();
            mover.move(move);
        } else {
            logger.error("Can not move world");
        }

    }

    @Override
    public Tag toXML() {
        Tag tag = Tag.createTag(TAGNAME);
        // String concatenation uses Java's float text, so for example 1.5f becomes "1.5" and 2f
        // becomes "2.0".
        tag.setParameter("xval", ""+move[0]);
        tag.setParameter("yval", ""+move[1]);
        tag.setParameter("zval", ""+move[2]);
        return tag;
    }
}
