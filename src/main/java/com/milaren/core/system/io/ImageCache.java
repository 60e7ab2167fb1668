package com.milaren.core.system.io;

import java.awt.Image;

import javax.swing.ImageIcon;

public interface ImageCache {

    /**
     * Load an image from the cache.
     *
     * @param url The url to load the image from
     * @return The loaded image.
     */
    Image getImage(String url);

    /**
     * This is the counterpart of getImage and returns an ImageIcon for the same url.
     */
    ImageIcon getImageIcon(String url);

}
