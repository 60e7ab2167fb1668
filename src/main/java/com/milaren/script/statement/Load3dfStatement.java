/*
 * Loads a model file named by the tag's "name" parameter through the script player's model file
 * loader. The name is first resolved against the script's own location.
 */
package com.milaren.script.statement;

import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import java.net.URL;

public class Load3dfStatement implements ScriptStatement {

    private static final org.slf4j.Logger logger =
        org.slf4j.LoggerFactory.getLogger(
            "com.milaren.script.statement."
    );

    public static final String TAGNAME = "load3df";

    private String name;

    public Load3dfStatement(Tag tag) {
        parse(tag);
    }

    /**
     * The path is stored unresolved; resolution happens only in execute, against the player passed
     * at that time.
     */
    public Load3dfStatement(String relativePath) {
        name = relativePath;
    }
    public void parse(Tag tag) {
        name = tag.getParameter("name");
        if (name == null) {
            logger.error("Model filename not specified");
            return;
        }
    }

    /* (non-Javadoc)
     * @see com.milaren.script.statement.ScriptStatement#execute(com.milaren.script.ScriptPlayer)
     */
    @Override
    public void execute(ScriptPlayer scriptPlayer) {
        // Without a loader nothing can be loaded, so the statement logs and stops before it
        // resolves the name.
        if (scriptPlayer.getModelFileLoader()==null) {
            logger.error("Could not load the model file. File loader was null");
            return;
        }

        // get url of subfile from 3df file url (it can be relative path)
        URL url   = scriptPlayer.createAbsoluteURL(name);
        // A name that cannot be resolved to a URL is logged and skipped rather than handed to the
        // loader.
        if (url==null) {
            logger.error("not able to find url of filename {}", name);
            return;
        }

        scriptPlayer.getModelFileLoader().load3dfFile(url);
    }

    @Override
    public Tag toXML() {
        Tag tag = Tag.createTag(TAGNAME);
        tag.setParameter("name", name);
        return tag;
    }

}
