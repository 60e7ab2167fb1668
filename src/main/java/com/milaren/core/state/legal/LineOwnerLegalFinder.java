/*
 * Applies exactly the same role filtering and control selection as DefaultLegalFinder, adding
 * nothing of its own.
 */
package com.milaren.core.state.legal;

import com.milaren.core.api.BaseComponent;

import java.util.List;

@Deprecated
public class LineOwnerLegalFinder extends DefaultLegalFinder {

	public LineOwnerLegalFinder(BaseComponent context, List<String> includelist, List<String> excludelist) {
		super(context, includelist, excludelist);
	}

}
