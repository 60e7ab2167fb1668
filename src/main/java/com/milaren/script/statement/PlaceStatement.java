/*
 * Script statement that moves the selected component to a position and an optional rotation
 * through the component's mover. Values come either from float arrays or from tag parameters.
 * toXML writes them back under the same parameter names that parse reads.
 */
package com.milaren.script.statement;

import com.milaren.core.ComponentState;
import com.milaren.core.Movable;
import com.milaren.reader.ParserUtil;
import com.milaren.reader.Tag;
import com.milaren.script.ScriptPlayer;
import com.milaren.util.geometry.Rotation;
import com.milaren.util.geometry.Vector3f;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaceStatement implements ScriptStatement {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.script.statement.");

	public static final String TAGNAME = "place";

	/**
	 * Either field may stay null and is passed to place as it is.
	 */
	private Vector3f position = null;
	private Rotation rotation = null; 

	/**
	 * A null array leaves the matching field null.
	 */
	public PlaceStatement(float[] position, float[] rotation) {
		if(position!=null) this.position = new Vector3f(position);
		if(rotation!=null) this.rotation = new Rotation(rotation);
	}

	public PlaceStatement(Tag tag) {
		parse(tag);
	}

	/**
	 * All three of xval, yval and zval are required; if any is missing, parse logs and returns
	 * with both position and rotation still null.
	 */
	private void parse(Tag tag) {
		if (tag.getParameter("xval") == null) {
			logger.error("xval=null");
			return;
		}
		if (tag.getParameter("yval") == null) {
			logger.error("yval=null");
			return;
		}
		if (tag.getParameter("zval") == null) {
			logger.error("zval=null");
			return;
		}

		position = new Vector3f();
		position.x = ParserUtil.parseFloat(tag.getParameter("xval"));
		position.y = ParserUtil.parseFloat(tag.getParameter("yval"));
		position.z = ParserUtil.parseFloat(tag.getParameter("zval"));
		
		// Only the presence of rotxval decides whether a rotation is read; the y, z and angle
		// values are then parsed as well.
		if(tag.getParameter("rotxval")!=null) {
		rotation = new Rotation();
		rotation.x = ParserUtil.parseFloat(tag.getParameter("rotxval"));
		rotation.y = ParserUtil.parseFloat(tag.getParameter("rotyval"));
		rotation.z = ParserUtil.parseFloat(tag.getParameter("rotzval"));
		rotation.angle = ParserUtil.parseFloat(tag.getParameter("rotangle"));
		}
	}

	@Override
	public void execute(ScriptPlayer scriptPlayer) {
		// The "world" component cannot be placed; any other selected component must be a
		// ComponentState to supply a mover.
		if(!scriptPlayer.getSelectedComponent().getID().equals("world")) {
		Movable mover = ((ComponentState)scriptPlayer.getSelectedComponent()).getMover();
		mover.place(position,rotation);
		}
		else logger.error("Cannot place world");
	}

	@Override
	public Tag toXML() {
		Tag tag = Tag.createTag(TAGNAME);
		if(position!=null) {
			// Concatenating with "" gives Float.toString, so 1.5f is written as "1.5", which parse
			// reads back.
			tag.setParameter("xval", "" + position.x);
			tag.setParameter("yval", "" + position.y);
			tag.setParameter("zval", "" + position.z);
		}
		if(rotation!=null) {
			tag.setParameter("rotxval", "" + rotation.x);
			tag.setParameter("rotyval", "" + rotation.y);
			tag.setParameter("rotzval", "" + rotation.z);
			tag.setParameter("rotangle", "" + rotation.angle);
		}
		return tag;
	}
}
