/*
 * Turns a restriction tag into an IRestriction. Only the toa restriction is recognized; any other
 * name is logged and yields an EmptyRestriction, so null is never returned. The toa builder
 * collects the content of each child tag in order and then applies an optional mode attribute
 * after upper-casing it.
 */
package com.milaren.core.frame.rack.behaviors;

import com.milaren.core.frame.rack.behaviors.restrictions.EmptyRestriction;
import com.milaren.core.frame.rack.behaviors.restrictions.IRestriction;
import com.milaren.core.frame.rack.behaviors.restrictions.ToaRestriction;
import com.milaren.reader.Tag;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestrictionParser {

	private static final Logger logger = LoggerFactory
			.getLogger("com.milaren.rackcompleter." + RestrictionParser.class.getSimpleName());

	private RestrictionParser() {

	}

	/**
	 * Lower-case, because tag names are lower-cased before they are matched.
	 */
	private static final String TOA_RESTRICTION = "toarestriction";

	private static final String TOA_RESTRICTION_MODE = "mode";

	/**
	 * Parse a <b>restrictions</b>.
	 * 
	 * @param tag
	 * @return don't return null
	 */
	public static IRestriction parseRestriction(String fileName, Tag tag) {
		logger.info("File: {}. Parsing restriction.", fileName);

		switch (tag.getName().toLowerCase()) {
		case TOA_RESTRICTION: {
			return parseToaRestriction(tag);
		}
		default:
			logger.error("file name: {}. Unknow restriction: {}", fileName, tag.getName());
			return new EmptyRestriction();
		}
	}

	private static IRestriction parseToaRestriction(Tag tag) {

		// Each child's content is kept as a string in document order, e.g.
		// <toa>0</toa><toa>2</toa> gives ["0", "2"]; nothing is parsed and duplicates are kept.
		ArrayList<String> toas = new ArrayList<>();
		for (Tag subTag : tag) {
			toas.add(subTag.getContent());
		}

		ToaRestriction toaRestriction = new ToaRestriction(toas);

		// Without a mode attribute, ToaRestriction keeps whatever mode it was constructed with.
		String modeParam = tag.getParameter(TOA_RESTRICTION_MODE, false);
		if (modeParam != null) {

			modeParam = modeParam.toUpperCase();
			// An invalid mode discards the whole restriction and returns an EmptyRestriction,
			// rather than ignoring only the mode.
			if (!EnumUtility.checkEnumValue(ToaRestriction.MODE.class, modeParam)) {
				return new EmptyRestriction();
			}

			ToaRestriction.MODE mode = ToaRestriction.MODE.valueOf(modeParam);
			toaRestriction.setMode(mode);
		}

		return toaRestriction;
	}

}
