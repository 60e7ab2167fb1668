package com.milaren.core.system.io;

import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.validator.routines.UrlValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches images and icons by path in plain HashMaps. A failed load is not cached, so every later
 * request for that path tries again and counts as a miss.
 */
public class BufferedImageCache implements ImageCache {
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.core.system.io.BufferedImageCache");
	
	private final Map<String, BufferedImage> images = new HashMap<String, BufferedImage>();
	private final Map<String, ImageIcon> imageIcons = new HashMap<String, ImageIcon>();
	private final ResourceLocator locator;
	private final GraphicsConfiguration gc;
	
	private volatile long hits = 0;
	private volatile long miss = 0;

	private volatile long hitsIcons = 0;
	private volatile long missIcons = 0;
	
	private volatile long transparent = 0;

	private UrlValidator urlValidator;
	
	public BufferedImageCache(final ResourceLocator locator) {
		this.locator = locator;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		gc = ge.getDefaultScreenDevice().getDefaultConfiguration();
		// Define the URL schemes that we will be accepting. These include HTTP(S), FTP and local files.
		String [] schemes = {"http","https","ftp","file"};
		// Only paths with these schemes are tried as URLs, and only after the locator has no
		// resource for them.
		urlValidator = new UrlValidator(schemes);
	}
	
	/**
	 * The loaded image is redrawn into one compatible with the default screen, keeping its size
	 * and transparency. Returns null when the image cannot be found or read; ImageIO.read gives
	 * null when no reader fits.
	 */
	@Override
	public Image getImage(String path) {
		if(images.containsKey(path)) {
			hits++;
			return images.get(path);
		}
		miss++;
		BufferedImage image = null;

		// Check whether it is a resource in the preconfigured ResourceLocator or
		// whether it may be a valid URL.
		URL imgURL = locator.getResource(path);
		if(imgURL == null && urlValidator.isValid(path)) {
			try {
				imgURL = new URL(path);
			} catch (MalformedURLException e) {
				logger.error("Invalid URL String '{}'", path);
			}
		}

		// Read the image
		if (imgURL != null) {
			try {
				BufferedImage tmp = ImageIO.read(imgURL);
				if(tmp != null) {
					int transparency = tmp.getColorModel().getTransparency();
					if(transparency != Transparency.OPAQUE) {
						// Count it so that we can report.
						transparent ++;
					}
					// Copy into an image compatible with the screen configuration.
					image = gc.createCompatibleImage(tmp.getWidth(), tmp.getHeight(), transparency);
					Graphics2D g2d = image.createGraphics();
					g2d.drawImage(tmp, 0, 0, null);
					g2d.dispose();

					images.put(path, image);
				} else {
					logger.error("Could not read image: {}", path);
					return null;
				}

			} catch (IOException e) {
				logger.error("Could not read image: {}", path, e);
			}
		} else {
			logger.error("Could not find file: {}", path);
		}
		return image;
	}

	/**
	 * Builds the icon from the cached image, with the path as its description. Returns null when
	 * the image failed to load.
	 */
	@Override
	public ImageIcon getImageIcon(String path) {
		if(imageIcons.containsKey(path)) {
			hitsIcons++;
			return imageIcons.get(path);
		}
		missIcons++;
		ImageIcon imageIcon = null;

		Image image = getImage(path);
		if(image != null) {
			imageIcon = new ImageIcon(image, path);
			this.imageIcons.put(path, imageIcon);
		}
		return imageIcon;
	}

	// Report some simple statistics about the image cache. This will give an 
	// indication to the developer whether images have to be loaded from the 
	// disk too often or whether they could easily be kept in memory. 
	public void report() {
		logger.info(
			"----- ImageCache - BufferedImage hits=" + hits + ", miss=" + miss
			+ ". ImageIcon hits=" + hitsIcons + ", miss=" + missIcons
			+ ". Transparent=" + transparent
		);
	}

}
