package com.milaren.script;

import java.net.URL;

/**
 * To create cross-platform script files which should load a file e.g. 
 * with forces and then play back this has to be loaded through the app. 
 * 
 * this is an interface to allow the app to supply the 
 * file loading functionality.
 * 
 */
public interface IModelFileLoader {

	/**
	 * Passed to ScriptPlayer's constructor, which may receive null, and returned by
	 * getModelFileLoader.
	 */
	public void load3dfFile(URL urlInputFile);
}
