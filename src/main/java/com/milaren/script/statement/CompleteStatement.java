/*
 * Runs or checks completion through the manager's CompleteController, either for one component id
 * or, with id "all", for every component. The controller's result is then printed as a print
 * event.
 */
package com.milaren.script.statement;

import com.milaren.core.complete.CompleteController;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Statement for running complete check for one or all components.
 *
 * Example: <complete id="abc" type="do"/>
 * @see CompleteController
 */
public class CompleteStatement implements ScriptStatement {
	private static final Logger	logger	= LoggerFactory.getLogger("com.milaren.script.statement.CompleteStatement");

	public static final String TAGNAME = "complete"; 
	private String id;
	private String type;
	
	public CompleteStatement(String id, String type) {
		this.id = id;
		this.type = type;
	}

	public CompleteStatement(Tag tag) {
		parse(tag);
	}

	private void parse(Tag tag) {
		id = tag.getParameter("id");
		if(id==null) {
			logger.error("parse: id=null");
			return;
		}
		type = tag.getParameter("type");
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		// Only type "do", in any case, performs completion; any other or missing type only checks
		// it.
		boolean docomplete = type!=null && type.equalsIgnoreCase("do");
		String report = null;
		CompleteController completeController = scriptPlayer.getManager().getCompleteController(); 
		if(id.equalsIgnoreCase("all")) {
			// The controller's messages are cleared first, and only in the all-components case.
			completeController.resetMessages();
			if(docomplete) {
				completeController.doCompleteAll();
			} else {
				completeController.isCompleteAll();
			}
			report = completeController.getResult().toString();
		} else {
			if(docomplete) {
				completeController.doComplete(id);
			} else {
				completeController.isComplete(id);
			}
			// The per-id report is read with the same id that was passed to doComplete or
			// isComplete.
			report = completeController.getResult(id).toString();
		}
		scriptPlayer.firePrintEvent(report);
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		tag.setParameter("id", id);
		// type is written only when set, so the default check-only mode is kept when the tag is
		// read back.
		if(type!=null)
			tag.setParameter("type", type);
		return tag;
	}
}
