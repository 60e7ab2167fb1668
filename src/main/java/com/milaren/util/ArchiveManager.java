/*
 * Fetches zip archives from URLs on background threads and serves their entries by name, as byte
 * arrays or streams, falling back to reading from the base URL. addArchive counts a pending
 * archive and starts a Loader. The Loader copies every entry into the shared table through addFile
 * and then calls decrementUnloadedDatafiles. When a name is not yet present, getFile waits on this
 * object until the pending count reaches zero.
 */
package com.milaren.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveManager {
	
	private static final Logger logger = LoggerFactory.getLogger("com.milaren.util.ArchiveManager");
	private final URL codeBase; 
	/**
	 * Maps each entry name to its full bytes. Loader threads write it and callers read it, so
	 * every access goes through synchronized methods.
	 */
	private HashMap fileTable = new HashMap();
	/**
	 * Archives whose loader has not finished; getFile only waits while this is nonzero.
	 */
	private int unloadedDatafiles = 0;
	 
	
	
	public ArchiveManager(URL codeBase){
		this.codeBase = codeBase;
	}
	
	public ArchiveManager(URL datafile, URL _codeBase){
		this(_codeBase);
		
		if (datafile != null) {
			addArchive(datafile);
		}	
	}
	
	public ArchiveManager(URL[] datafiles, URL _codeBase){
		this(_codeBase);
		
		if (datafiles != null) {
			addArchives(datafiles);
		}
		
	}
	
	public void addArchives(URL[] archives){
		if (archives==null)
			return;
		
		for (URL archive:archives)
			addArchive(archive);
	}
	
	public void addArchive(URL archive){
		// Counted before the thread starts, so a lookup made right after this call already waits
		// for this archive.
		unloadedDatafiles++;
		Thread loader = new Thread(new Loader(archive),"loader");
		loader.start();
	}
	
	
	public void cleanUp(){
		fileTable.clear();
		fileTable=null;
	}
	
	
	
	private class Loader implements Runnable{
		private final URL datafile;
		
		public Loader(URL _datafile){
			this.datafile = _datafile;
		}
		
		public void run(){
			try{
				ZipInputStream zipIn = new ZipInputStream(datafile.openStream());
				ZipEntry zipEntry;
				while ((zipEntry=zipIn.getNextEntry())!=null){
					String filename = zipEntry.getName();
					// On a zip stream, read returns -1 at the end of the current entry, so this
					// gathers exactly one entry.
					byte[] byteData = streamToBytes(zipIn);
					addFile(filename,byteData);
				}
				zipIn.close();
			}
			catch (Exception ex){
				logger.error("Could not read datafile : {}",datafile);
			}
			// Placed after the catch so a failed archive still lowers the count and releases
			// waiting readers. Entries read before the failure stay in the table.
			decrementUnloadedDatafiles();
		}
	}

		
	
	
	
	protected synchronized void decrementUnloadedDatafiles(){
		this.unloadedDatafiles--;
		if (unloadedDatafiles==0){
			// Wakes every thread blocked in getFile once the last archive is done.
			this.notifyAll();
		}
	}
	
	
	private synchronized void addFile(String name, byte[] byteData){
		fileTable.put(name, byteData);
	}
	
	
	protected synchronized byte[] getFile(String name){
		byte[] byteData = (byte[])fileTable.get(name);
		if (byteData != null) return byteData;
		// A name still missing after every archive has loaded returns null at once. Otherwise the
		// call waits once for all loads to finish and then looks again.
		if (unloadedDatafiles != 0){
			try{this.wait();}catch(Exception e){};
		}
		return (byte[])fileTable.get(name);
	}
	
	
	
	
	
	
	public InputStream getInputStream(URL file) throws IOException{
		return getInputStream(urlToFilename(file));
	}
	
	
	public InputStream getInputStream(String filename) throws IOException{
		byte[] byteData = getFile(filename);
		if (byteData != null) {
			return new ByteArrayInputStream(byteData);
		}
		else if (codeBase != null) {
			URL url = new URL(codeBase,filename);
			return url.openStream();
		}
		else {
			throw new IOException("File:'"+filename+"' not available");
		}
			
	}
	
	
	
	
	
	public byte[] getBytes(URL file) throws IOException{
		return getBytes(urlToFilename(file));
	}
	
	
	
	public byte[] getBytes(String filename) throws IOException{
		byte[] byteData = getFile(filename);
		if (byteData != null)
			return byteData;
		else if (codeBase != null) {
			URL url = new URL(codeBase,filename);
			return streamToBytes(url.openStream());
		}
		else
			throw new IOException("File:'"+filename+"' not available");
	}
	

	private byte[] streamToBytes(InputStream input) throws IOException{
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		int readBytes;
		byte[] buffer = new byte[40*1024]; // 40 KB 
		while ((readBytes = input.read(buffer))!=-1){
			byteStream.write(buffer, 0, readBytes);
		}
		return byteStream.toByteArray();
	}
	
	
	
	private String urlToFilename(URL file) throws IOException{
		if (codeBase==null) throw new IOException("Error: Base URL have not been set");
		
		String base = codeBase.toExternalForm();
		String fullpath = file.toExternalForm();
		
		if (!fullpath.startsWith(base))
			throw new IOException("Error: URL does not fit the base url. BaseUrl="+codeBase+", url="+file);
			
		// If the base's external form is B and the file's is B followed by "img/a.png", the result
		// is "img/a.png". That is the key used in the table and the path resolved against the
		// base.
		String filename = fullpath.substring(base.length(),fullpath.length());
		return filename;
	}
}
