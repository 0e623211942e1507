/*
 * Reads and writes java.util.Properties files kept in a hidden folder, named by a dot plus the
 * project name, inside a base folder. A null base folder means the user home and a null project
 * name means nazca, so loadProperty("a.xml") reads ~/.nazca/a.xml. loadProperty and saveProperty
 * use the XML format, and loadPlainProperty uses the key=value format. Errors that are not
 * IOExceptions are wrapped in one, so callers handle a single exception type.
 */
package com.mitavio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.xml.sax.SAXParseException;

public final class PropertyTool {
	
	private static final long serialVersionUID = 1071430514085743584L;

	private PropertyTool() {
	}
	
	public static final String DEFAULT_PROJECT_NAME = "nazca";
	
	public static Properties loadProperty(String fileName) throws IOException, SAXParseException{
		return loadProperty(null, null, fileName);
	}
	
	private static File getFile(File folder, String prjName, String fileName) throws IOException{
		if (folder == null) {
			folder = new File(System.getProperty("user.home"));
		}

		if (prjName == null) {
			prjName = DEFAULT_PROJECT_NAME;
		}
	
		File file = new File(folder, "."+prjName+File.separator + fileName);
		// A missing file and its folders are created empty before reading, so opening the file
		// does not fail with FileNotFoundException.
		if (!file.exists()) {
			file.getParentFile().mkdirs();
			file.createNewFile();
		}
		
		return file;
	}

	public static Properties loadProperty(File folder, String prjName,
			String fileName) throws IOException {
		Properties props = new Properties();
		
		try {
			// Properties.loadFromXML closes the stream itself when it returns.
			props.loadFromXML(new FileInputStream(getFile(folder, prjName, fileName)));
		}catch(IOException ex){
			throw ex;
		}catch (Exception ex) {
			throw new IOException(ex);
		}
		
		return props;
	}
	
	@Deprecated
	public static Properties loadPlainProperty(File folder, String prjName,
			String fileName) throws IOException {
		Properties props = new Properties();
		
		try (FileInputStream fis = new FileInputStream(getFile(folder, prjName, fileName))) {
			props.load(fis);
		}catch(IOException ex){
			throw ex;
		}catch (Exception ex) {
			throw new IOException(ex);
		}
		
		return props;
	}

	public static void saveProperty(Properties pros, String fileName)
			throws IOException {
		saveProperty(pros, null, null, fileName);
	}

	public static void saveProperty(Properties pros, File folder, String prjName,
			String fileName) throws IOException {
		if (folder == null) {
			folder = new File(System.getProperty("user.home"));
		}
		
		if(prjName == null){
			prjName = DEFAULT_PROJECT_NAME;
		}

		File file = new File(folder, "."+prjName + File.separator
				+ fileName);
		
		if(!file.getParentFile().exists()){
			file.getParentFile().mkdirs();
		}
		
		if(!file.exists()){
			file.createNewFile();
		}
		
		// FileOutputStream truncates the file, so the whole property set replaces any earlier
		// content.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			pros.storeToXML(fos, "Nazca Config File");
		}catch(IOException ex){
			throw ex;
		}catch(Exception ex){
			throw new IOException(ex);
		}
	}
	
	
}
