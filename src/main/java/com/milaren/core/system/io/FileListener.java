/*
 * Receives a File that is reported as changed.
 */
package com.milaren.core.system.io;

import java.io.File;

public interface FileListener {

	void fileChanged(File file);
}
