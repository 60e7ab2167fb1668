/*
 * Objects that write themselves into a tag of a given name and load from one.
 */
package com.milaren.core.saveload;

import com.milaren.reader.Tag;

public interface SaveLoadAble {
	Tag getSaveTag(String tagname);
	void loadTag(Tag tag);
}
