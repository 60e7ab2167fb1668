package com.milaren.core.saveload;

import com.milaren.reader.Tag;

/**
 * Common interface for the saveload information.
 */
public interface SLData {

    /**
     * Converts this saveload object into a Tag for writing.
     */
    Tag toTag();

}
