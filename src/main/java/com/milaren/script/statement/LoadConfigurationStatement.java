/*
 * Loads a saved configuration in three steps. The "name" parameter is resolved to an absolute URL,
 * the runtime environment reads that URL's contents as a string, and the manager's save/load
 * manager loads that string.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;
import com.milaren.util.debug.DebugController;

import java.net.URL;

public class LoadConfigurationStatement implements ScriptStatement {

    private static final org.slf4j.Logger logger =
        org.slf4j.LoggerFactory.getLogger(
            "com.milaren.script.statement."
    );

    public static final String TAGNAME = "loadconfig";

    private String name;

    public LoadConfigurationStatement(Tag tag) {
        parse(tag);
    }

    /**
     * The relative path is kept as given and is resolved on each execute.
     */
    public LoadConfigurationStatement(String relativePath) {
        name = relativePath;
    }
    private void parse(Tag tag) {
        name = tag.getParameter("name");
        if (name == null) {
            logger.error("Configuration filename not specified");
            return;
        }

    }

    /* (non-Javadoc)
     * @see com.milaren.script.statement.ScriptStatement#execute(com.milaren.script.ScriptPlayer)
     */
    @Override
    public void execute(ScriptPlayer scriptPlayer) {
        // get url of subfile from config file url (can be relative path)
        URL url   = scriptPlayer.createAbsoluteURL(name);
        // An unresolvable name ends the statement silently, without a log entry.
        if (url==null) {
            return;
        }

        // This is logged at debug level with the DebugController NOTE marker.
        logger.debug(
            DebugController.NOTE,
            "loading file : {}",
            url
        );

        String config = null;
        try{
            config = scriptPlayer.getRuntimeEnvironment().load(url);
        }catch(Exception e){
            // Any exception from reading the URL is caught here and logged with the name as
            // written in the script.
            logger.error("Error loading url: {}", name);
        }

        scriptPlayer.getManager().getSaveLoadManager().load(config);
    }

    @Override
    public Tag toXML() {
        Tag tag = Tag.createTag(TAGNAME);
        tag.setParameter("name", name);
        return tag;
    }

}
