/*
 * Removes the script player's currently selected component from the configuration's world,
 * refusing the component whose ID is "world". Afterwards it clears both the selected component and
 * the selected control, so later statements cannot act on a stale selection. It serializes back to
 * a bare "delete" tag with no parameters.
 */
package com.milaren.script.statement;

import com.milaren.core.ComponentState;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

public class DeleteStatement implements ScriptStatement {

    private static final org.slf4j.Logger logger =
        org.slf4j.LoggerFactory.getLogger(
            "com.milaren.script.statement."
        );

    public static final String TAGNAME = "delete";

    public DeleteStatement() {}

    /* 
      *  (non-Javadoc)
      * @see com.milaren.script.statement.ScriptStatement#execute(com.milaren.script.ScriptPlayer)
      */
    @Override
    public void execute(ScriptPlayer scriptPlayer) {

        // With no selection there is nothing to delete, and returning here leaves the selection as
        // it was.
        if(scriptPlayer.getSelectedComponent()==null){
            logger.error("Nothing selected for delete");
            return;
        }

        if (
            !(
                scriptPlayer.getSelectedComponent().getID().equals( // TODO id as key
                    "world"
                )
            )
        ) {
            // The cast assumes the selection is a ComponentState.
            scriptPlayer.getManager().getConfiguration().deleteFromWorld(
                (ComponentState)scriptPlayer.getSelectedComponent()
            );
        } else {
            logger.error("Can not remove world");
        }


        // Deleting object so previous values for selected components can no
        // longer be valid, needs to be reset. 
        scriptPlayer.setSelectedComponent(null);
        scriptPlayer.setSelectedControl(null);


    }

    @Override
    public Tag toXML() {
        Tag tag = Tag.createTag(TAGNAME);
        return tag;
    }
}
