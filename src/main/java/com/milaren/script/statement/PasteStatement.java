/*
 * Script statement that pastes the manager's clipboard in one of three modes: free, onto the
 * selected component, or onto the selected role. The mode is fixed at construction from a string,
 * a boolean or a parsed tag. toXML writes both the asfree flag and the type, so the tag
 * constructor can rebuild the same statement.
 */
package com.milaren.script.statement;

import com.milaren.core.api.BaseComponent;
import com.milaren.core.api.Role;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PasteStatement implements ScriptStatement {
	private static final Logger logger = LoggerFactory.getLogger(PasteStatement.class);

	public static final String TAGNAME = "paste";

	private static final String PARAM_ASFREE = "asfree";
	private static final String PARAM_PASTETYPE = "type";
	
	public static final String TYPE_FREE = "free";
	public static final String TYPE_COMPONENT = "component";
	public static final String TYPE_ROLE = "role";

	private final boolean asFree;
	private final String type;

	/**
	 * An unrecognised type is logged and falls back to role. The constant itself is stored, not
	 * the argument, so the identity test below holds.
	 */
	public PasteStatement(String type) {
		if(type.equals(TYPE_FREE)) this.type = TYPE_FREE;
		else if(type.equals(TYPE_COMPONENT)) this.type = TYPE_COMPONENT;
		else if(type.equals(TYPE_ROLE)) this.type = TYPE_ROLE;
		else {
			logger.error("Unrecognized 'pastetype' '{}'",type);
			this.type = TYPE_ROLE;
		}
		// The == comparison works only because a constant reference was assigned above.
		asFree = this.type == TYPE_FREE;
	}
	
	public PasteStatement(boolean asFree) {
		this.asFree = asFree;
		type = asFree?TYPE_FREE:TYPE_COMPONENT;
	}

	/**
	 * A missing asfree gives false, since Boolean.valueOf(null) is false. That makes component the
	 * default type, and an explicit type parameter overrides it as given.
	 */
	public PasteStatement(Tag tag) {
		asFree = Boolean.valueOf(tag.getParameter(PARAM_ASFREE));
		String deftype = asFree ? TYPE_FREE : TYPE_COMPONENT;
		type = tag.getParameter(PARAM_PASTETYPE,deftype);
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		// A free paste needs no selection, so it is handled before the selection check.
		if(TYPE_FREE.equals(type)) {
			scriptPlayer.getManager().getClipboard().pasteFree();
			return;
		}
		
		if(scriptPlayer.getSelectedComponent()==null) {
			logger.error("No component selected for pasting");
			return;
		}
		
		if(TYPE_COMPONENT.equals(type)) {
			// The component whose ID is "world" is refused as a paste target.
			if(!scriptPlayer.getSelectedComponent().getID().equals("world")) {
				scriptPlayer.getManager().getClipboard()
				.paste((BaseComponent)scriptPlayer.getSelectedComponent() );
			}
			else logger.error("Cannot paste on world");
		}
		
		if(TYPE_ROLE.equals(type)) {
			// Role mode needs the selected control to be a Role; otherwise it logs and stops.
			if(scriptPlayer.getSelectedControl()==null || !(scriptPlayer.getSelectedControl() instanceof Role)) {
				logger.error("No role selected for pasting");
				return;
			}
			scriptPlayer.getManager().getClipboard().paste((Role)scriptPlayer.getSelectedControl());
		}
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		tag.setParameter(PARAM_ASFREE, Boolean.toString(asFree));
		tag.setParameter(PARAM_PASTETYPE, type);
		return tag;
	}
}
