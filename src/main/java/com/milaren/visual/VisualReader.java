package com.milaren.visual;

import com.milaren.core.system.RuntimeEnvironment;
import com.milaren.core.system.io.ResourceLocator;
import com.milaren.util.VarargHelper;
import com.milaren.util.debug.DebugController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The VisualReader which reads VRML Files from a local directory or an archive. 
 */
public class VisualReader {
	
    private static final Logger logger = LoggerFactory.getLogger("com.milaren.visual.VisualReader");

	private static final String PARAM_VISUALWORLD = "visualworld";
	private static final String DEFAULT_VISUALWORLD = "world.wrl";

	private static final String PARAM_VISUALPATH = "visualpath";
	private static final String DEFAULT_VISUALPATH = "";

	//use of this parameter is deprecated!
	private static final String PARAM_VRMLPATH = "vrmlpath";
	
	/**
	 * Scratch directory "vrml" under java.io.tmpdir. Copies of archived resources go here so VRML
	 * can reference them through file URLs.
	 */
	private static final String TEMPDIR = new File(System.getProperty("java.io.tmpdir"), "vrml").getPath();
	
	private final RuntimeEnvironment system;
	
	//The path relative to which all geometry is located
	private final String visualPath;
	
	public VisualReader(RuntimeEnvironment system) {
		this.system = system;
		visualPath = initVisualPath();		
		// Emptied on every construction, so copies from an earlier run are fetched again rather
		// than reused.
		deleteTemp(new File(TEMPDIR));
	}
	
	/**
	 * deletes the contents of the tempdir
	 * 
	 * @param dir -
	 *            the temp-dir which is to be emptied
	 */
	private void deleteTemp(File dir){
		// listFiles is null when the directory does not exist yet. Subdirectories are emptied
		// first because File.delete fails on a non-empty directory. TEMPDIR itself is kept.
		File[] files = dir.listFiles();
		if (files == null){
			return;
		}
		for (File file : files) {
			if (file.isDirectory()){
				deleteTemp(file);
			}
			file.delete();
		}
	}

	
	/**
	 * visualpath takes precedence over vrmlpath. A trailing slash is added so names can be
	 * appended, e.g. "models" becomes "models/". An empty path stays empty.
	 */
	private String initVisualPath() {
		String visPath = system.getParameter(PARAM_VISUALPATH,
				null);
		String vrmlPath = system.getParameter(PARAM_VRMLPATH,
				null);
		String path = visPath == null ? DEFAULT_VISUALPATH : visPath;
		if (visPath == null && vrmlPath != null) {
			logger.warn(DebugController.DEPRECATED,
					"Use of configurator parameter vrmlpath is deprecated. Please use visualpath instead");
			path = vrmlPath;
		}
		if (!path.endsWith("/") && !path.isEmpty()) {
			path += '/';
		}
		return path;
	}

	/**
	 * All geometry files are read relative to the visualPath. 
	 * @param filename the filename
	 * @return the relative path string
	 */
	public String getRelativePath(String filename) {
		// A leading slash bypasses visualPath: "/a.wrl" gives "a.wrl", while "a.wrl" with
		// visualPath "models/" gives "models/a.wrl".
		if (filename.startsWith("/")) {
			return filename.substring(1);
		}
		return visualPath + filename;
	}

	/**
	 * Reads the visual world parameter from the runtime environment
	 * 
	 * @return the path to the visual world file
	 */
	public String getPathToVisualWorld() {
		return system.getParameter(PARAM_VISUALWORLD,
				DEFAULT_VISUALWORLD);
	}

	
	/**
	 * Reads the VRML file and fixes the file references inside.
	 * 
	 * @param filename
	 *            the path of the file
	 * @return String
	 */
	public String readAndFix(String filename) {
		String vrml = read(filename);
		// read has already logged the failure; null is passed on without fixing references.
		if (vrml == null) {
			return null;
		}
		return fixFileReferences(vrml);
	}

	
	/**
	 * Reads the VRML file from the path given
	 * 
	 * @param filename
	 *      the path of the file
	 * @return String
	 */	
	private String read(String filename) {
		try {
			URL url = system.getURL(filename);
			String result = system.load(url);
			return result;
		} catch (IOException e) {			
			logger.error("Error loading file={}, visualpath={}",
					VarargHelper.va(filename, visualPath, e));
			return null;
		}
	}
	
	/**
	 *Checks the image filename and returns an ImageTexture{url ...}
	 * node with an appropriate absolute image filename. 
	 * 
	 * @param fileName 
	 * @return the ImageTexture node string  
	 */
	
	public String imageTextureLocalCopy(String fileName){
		// An existing local path is used as is. Otherwise the image is copied once into TEMPDIR,
		// and the url is left empty if that copy fails.
		File file = new File(fileName);
		String localName = "";
		if(file.exists()){
			localName = file.getAbsolutePath();
		} else {
			localName = TEMPDIR + "/" + fileName;
			file = new File(localName);
			if (!file.exists()){
				if(!copyFile(fileName, file)){
					localName = "";
				}
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("ImageTexture {\n url \"");
		sb.append(localName);
		sb.append("\"\n repeatS TRUE repeatT TRUE\n}");
		return sb.toString();
	}
		
	/**
	 * Copies all referenced objects in the file to the temp directory
	 * After that it changes the file references so the same files in the temp dir are used.
	 * @param vrml The vrml code which has to be changed.
	 */
	private String fixFileReferences(final String vrml){		
		StringBuffer buf = new StringBuffer(vrml.length());
		// Groups: 1 is whitespace or '{', then url and the opening quote; 2 is a prefix ending in
		// "://"; 3 is a drive letter; 4 is the directories; 6 is the file name; 7 is the closing
		// quote. Only names of letters, digits, space, '.', '_', '-', '?', '&' and '%' match.
		Pattern p = Pattern.compile("([\\s{]url\\s+\\\")(w+://)?([a-zA-Z]\\:[/\\\\])?(([ \\.a-zA-Z0-9_\\-?&%]+[/\\\\])*)([ \\.a-zA-Z0-9_\\-?&%]+)(\\\")");
		Matcher matcher = p.matcher(vrml);
		while (matcher.find()) {
			String protocol = matcher.group(2); 
			String drive = matcher.group(3);
			if (protocol != null || drive != null) // do not support http or windows absolute
			{
				// appendReplacement is still needed so text before the match reaches buf. $0
				// writes the match back unchanged.
				matcher.appendReplacement(buf, "$0");
				continue;
			}
			String path = matcher.group(4);
			// "tex\a.png" becomes "tex/a.png" for both the archive lookup and the file URL.
			path = path.replaceAll("[\\\\]", "/");
			String name = matcher.group(6);
			String fileName = path + name;
			String localName = TEMPDIR + "/" + fileName;
			String replace = "$1file:///" + localName.replaceAll("\\\\", "/")
					+ "$7";
			File file = new File(localName);
			// An existing copy is reused, and new copies are removed at JVM exit. The reference is
			// rewritten even when the copy fails.
			if (!file.exists()) { // copy
				copyFile(fileName, file);
				file.deleteOnExit();
			}
			matcher.appendReplacement(buf, replace);
		}
		matcher.appendTail(buf);
		return buf.toString();
	}

	
	/**
	 * Copies the resource with the given name from the current archive or directory
	 * to the file specified.
	 * @param name The name of the resource (relative to the current archive/directory)
	 * @param file The file to copy to.
	 */
	private boolean copyFile(String name, File file){
		InputStream in = null;
		// Resources are looked up under "vrml/" in the runtime's archive or directory, not under
		// visualPath.
		String relativePath = "vrml/" + name;
		try{
			URL url = system.getURL(relativePath);
			if (url == null) {
				logger.warn("Could not find '{}' for TextureEffect",
						relativePath);
				return false;
			}
			in = url.openStream();
		} catch (IOException e){
			logger.error("Could not get inputStream for {}", relativePath, e);
			return false;
		}		
		// writeFile closes the input stream on every path.
		return writeFile(in, file);
	}
	
	private boolean writeFile(InputStream in, File file){		
		OutputStream out = null;
		
		try	{
			// Copies mirror the reference's subdirectories, so missing parent directories are
			// created first.
			if (file.exists()) {
				file.delete();
			} else {
				file.getParentFile().mkdirs();
			}
			int len = 0; 
			out = new FileOutputStream(file);		
			byte[] buf = new byte[8192];
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (IOException ioe) {
			logger.error("Could not write to file " + file, ioe);
		} finally {
			if (in != null) {
				try{
					in.close();
				}catch (IOException ioe){
					logger.error("Serious problem while closing inputStream.",ioe);
				}
			}
			if (out != null){
				try{
					out.close();
				}catch (IOException ioe){
					logger.error("Serious problem while closing outputStream.",ioe);
				}
			}
		}
		// Reached only after a write error; a partly written file may remain.
		return false;
	}

	public ResourceLocator getResourceLocator() {
		return system.getResourceLocator();
	}

	public RuntimeEnvironment getRuntimeEnvironment() {
		return system;
	}

}
