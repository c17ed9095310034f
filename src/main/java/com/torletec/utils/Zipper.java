package com.torletec.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
* Zipper class: Utility to create zip files
* 
*/
public class Zipper {
	private ZipOutputStream cpZipOutputStream = null;
	private String strSource = "";
	private String strTarget = "";
	private String strSubstring = "";
	private int compressionLevel = DEFAULT_COMPRESSION_LEVEL;

	public static int DEFAULT_COMPRESSION_LEVEL = 9;

    /***
     * Create a zip archive file using the default compression level (best)
     * 
     * @param source The file or folder to zip
     * @param target The zip file to create
     * @return name of zip file
     * @throws Exception
     */
    public static String create(String source, String target) throws Exception {
    	return create(source, target, DEFAULT_COMPRESSION_LEVEL);
    }

    /***
     * Create a zip archive file
     * 
     * @param source The file or folder to zip
     * @param target The zip file to create
     * @param compressionLevel The level of compression used (from 0 to 9)
     * @return name of zip file
     * @throws Exception
     */
    public static String create(String source, String target, int compressionLevel) throws Exception {
    	// A fresh instance per call, so the field state is never shared between calls.
    	Zipper udZipUtility = new Zipper();
    	Log.debug("Creating zip file " + target + " with source " + source);
    	udZipUtility.strSource = source;
    	udZipUtility.strTarget = target;
    	udZipUtility.compressionLevel = compressionLevel;
    	udZipUtility.zip();
    	return target;
    }
    
	private void zip() throws FileNotFoundException, IOException {
		// Create cpFile object from source file/directory name
		File cpFile = new File(strSource);

		// Fails before the target is opened, so no empty zip is left behind.
		if (!cpFile.isFile() && !cpFile.isDirectory()) {
			throw new FileNotFoundException("Source file/directory not found!");
		}

		// Made absolute so the prefix length matches the absolute paths of the files found below
		// it.
		strSource = cpFile.getAbsolutePath();

		// For a directory, entry names are relative to it and omit its own name; a single file is
		// stored under its bare name. Example: /data/in/a/b.txt gives a/b.txt.
		if (cpFile.isDirectory()) {
			strSubstring = strSource;
		} else {
			strSubstring = "";
		}

		// Create zip stream to target path/name
		cpZipOutputStream = new ZipOutputStream(new FileOutputStream(strTarget));
		try {
			// setLevel accepts 0 to 9, or -1 for the default, and throws IllegalArgumentException for
			// other values.
			cpZipOutputStream.setLevel(compressionLevel);

			Log.debug("Compressing files to zip '" + strTarget + "' with compression level:" + compressionLevel);
			// Make zip file
			zipFiles(cpFile);

			cpZipOutputStream.finish();
		} finally {
			// Close zip stream...
			cpZipOutputStream.close();
		}

	}

	private void zipFiles(File cpFile) throws IOException {

		if (cpFile.isDirectory()) {

			// Empty directories add no entries.
			File[] fList = cpFile.listFiles();

			for (int i = 0; i < fList.length; i++) {
				zipFiles(fList[i]);
			}
		} else {
			// Zip File

			// Get absolute path
			String strAbsPath = cpFile.getAbsolutePath();

			// Zip entry name
			String strZipEntryName = "";

			// If root directory being zipped, ignore it in path
			if (!strSubstring.equals("")) {
				// The +1 drops the separator after the root path.
				strZipEntryName = strAbsPath.substring(strSource.length() + 1, strAbsPath.length());
			} else {
				strZipEntryName = cpFile.getName();
			}

			// Byte array to hold data
			byte[] buffer = new byte[1024];

			// Create file input stream
			FileInputStream cpFileInputStream = new FileInputStream(cpFile);
			try {
				// Create new zip entry
				ZipEntry cpZipEntry = new ZipEntry(strZipEntryName);

				cpZipOutputStream.putNextEntry(cpZipEntry);

				int read = 0;

				while ((read = cpFileInputStream.read(buffer)) != -1) {
					cpZipOutputStream.write(buffer, 0, read);
				}

				// Close entry
				cpZipOutputStream.closeEntry();
			} finally {
				// Close file input stream
				cpFileInputStream.close();
			}
		}
	}
}
