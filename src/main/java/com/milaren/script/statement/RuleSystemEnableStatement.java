/*
 * Script statement that enables or disables a named rule system on the selected component. parse
 * reads the rule name and the enable flag. execute looks up the handle on the component's state
 * vector and sets the flag. toXML always writes the flag, and writes the name only when it is set.
 */
package com.milaren.script.statement;

import com.milaren.core.state.RuleSystem;
import com.milaren.core.state.RuleSystemHandle;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RuleSystemEnableStatement implements ScriptStatement {

	private static final Logger logger = LoggerFactory.getLogger("com.milaren.script.statement.AddFileListenerStatement");

	public static final String TAGNAME = "rulesystemstate";
	public static final String PARAM_RULESYSTEM = "rulesystem";
	public static final String PARAM_ENABLE = "enable";

	public RuleSystemEnableStatement(Tag tag) {
		parse(tag);
	}
	
	/**
	 * Leaves rulename null and enable true.
	 */
	public RuleSystemEnableStatement() {
	}

	private String rulename=null;
	/**
	 * Defaults to true, so a tag without an enable parameter enables the rule system.
	 */
	private boolean enable = true;
	
	private void parse(Tag tag) {
		rulename = tag.getParameter(PARAM_RULESYSTEM);
		if(rulename==null) logger.error("parse - parameter '"+PARAM_RULESYSTEM+"' required");

		String tmp=tag.getParameter(PARAM_ENABLE);
		// Boolean.valueOf is true only for "true", in any letter case; any other text disables.
		if(tmp!=null) enable = Boolean.valueOf(tmp);
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		if(scriptPlayer.getSelectedComponent()==null) {
			logger.error("Nothing selected for rulesystemenable");
			return;
		}
		RuleSystemHandle rulehandle = scriptPlayer.getSelectedComponent().getStateVector().getRuleHandle(rulename);
		// If the name is unknown on the component, the error is logged and no state changes.
		if(rulehandle==null) {
			logger.error("execute - rulesystem '"+rulename+"' not found on : "+scriptPlayer.getSelectedComponent());
			return;
		}
		RuleSystem rulesystem = rulehandle.getRuleSystem();
		rulesystem.setEnabled(enable);
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		tag.setParameter(PARAM_ENABLE, ""+enable);
		if(rulename!=null) tag.setParameter(PARAM_RULESYSTEM, rulename);
		return tag;
	}


}
