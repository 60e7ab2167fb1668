/*
 * Inserts one component of every type listed by the data manager's model into the configuration.
 * Each success or failure is reported through the script player's print events.
 */
package com.milaren.script.statement;

import com.milaren.core.proto.ComponentType;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import java.util.List;

public class InsertAllComponentsStatement implements ScriptStatement {

    private static final org.slf4j.Logger logger =
        org.slf4j.LoggerFactory.getLogger(
            "com.milaren.script.statement.InsertAllComponentsStatement"
        );

    public static final String TAGNAME = "insertall";

    public InsertAllComponentsStatement() {

    }

    @Override
    public void execute(ScriptPlayer scriptPlayer) {

        try {
            List<ComponentType> all = scriptPlayer.getManager().getDatamgr().getModel().getAllComponents();

            for (final ComponentType compdata : all) {
                final String compid = compdata.getID();

                // This inner try keeps one failing insert from stopping the rest; each failure is
                // printed and also logged with its ID.
                try {
                    scriptPlayer.getManager().getConfiguration().insertComponent(compid);
                    scriptPlayer.firePrintEvent("Succesfully inserted " + compid);
                } catch (Exception ex) {
                    scriptPlayer.firePrintEvent("Failed inserting " + compid);
                    logger.error("Encountered a problem inserting " + compid, ex);
                }
            }
        } catch (Exception ex) {
            // The outer handler covers failures while fetching the component list itself, in which
            // case nothing is inserted.
            logger.error("Problem executing", ex);
        }

    }

    @Override
    public Tag toXML() {
        Tag tag = Tag.createTag(TAGNAME);
        return tag;
    }
}
