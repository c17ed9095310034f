package com.torletec.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class contains a number of static file utility functions
 * for the use of IT services.
 * 
 */
public class FileUtils 
{
    public final static int MAX_WINDOWS_FILENAME_LEN = 255;
    
	/**
     * Windows is particular in its file naming rules. This utility function
     * replaces characters that are not allowed in file names. Note we allow periods.
     * 
     * @param s - the filename to process
     * @return String - a transformed string containing a legal filename
     */
    public static String makeFileNameSafe(String s)
    {
        // String of chars that need to be escaped for regex, else replaced with '_'
        String[] charsToCheck = {"\\\\", "/", ":", "\\*", "\\?", "\"", "<", ">", "\\|", "\\+", "\\="};

        // Each entry is a regex for replaceAll, so metacharacters are escaped, and "\\\\" matches
        // a single backslash. Periods and spaces are kept. For example, "a/b:c?.txt" becomes
        // "a_b_c_.txt". A null s throws.
        String retVal = s;
        String replacement = "_";
        
        for (int i = 0; i < charsToCheck.length; i++)
        {
            retVal = retVal.replaceAll(charsToCheck[i], replacement);
        }
        
        return retVal;
    }

    /**
     * Accepts a file path including the file name and creates its parent directories.
     * 
     * @param fileName : String that contains file name
     * 
     */
    public static void makeDirs(String fileName) 
    {
    	// get path 
    	String dirName = new File(fileName).getAbsoluteFile().getParent();

    	// The platform's separators are used, and a bare name gives the current directory. For
    	// example, "/tmp/a/b.txt" gives the directory "/tmp/a". The result of mkdirs is not checked.
    	File outputDirs = new File(dirName);
    	
    	// make directories
    	outputDirs.mkdirs();
    }

    /**
     * Returns file path of the file.
     * 
     * @param fileName : full file name
     */
    public static String getFilePath(String fileName) 
    {
    	File tempFile = new File(fileName);
    	// Returns null when the name has no parent part, as with "b.txt".
    	return tempFile.getParent();
	}

    /*
     * 
     * Returns the file name of the file with a specified path.
     * 
     * @param fileName : Path of the file
     */
    public static String getFileName(String fileName) 
    {
        File tempFile = new File(fileName);

        return tempFile.getName();
    }
    
    
    /**
     * Deletes all files and subdirectories under node, and node itself.
     * Returns the number of successful deletions.
     */
    public static int deleteTree(File node) 
    {
    	int count = 0;
    	
    	String path = node.getAbsolutePath();

    	// Files and directories at every depth, keyed by paths that start with node's absolute
    	// path.
    	TreeSet nodes = getAllSub(node, path);

    	if (nodes != null) 
    	{
    		Object[] f = nodes.toArray();
    		
    		// Walks the sorted set in reverse so that children such as "/a/b/c" come before their
    		// parent "/a/b". A directory cannot be deleted while it still has entries.
    		for (int i = f.length; i > 0; i--) 
    		{
    			String file = (String) f[i-1];
    			
    			if (new File(file).delete())
    					count++;
    		}
    	}
    	
		// For a plain file, getAllSub returns null, and only this delete runs.
		if (node.delete()) 
		{
			count++;
			return count;
		}

		return count;
    }
    
	/*
	 * Delete all children of the folder
	 */
	public static int clearFolder(String folderName)
	{
		// -1 signals that the path is not a directory or that listing failed.
		int counter = -1;
		
		try
		{
			File dir = new File(folderName);
			
			if (!dir.isDirectory())
			{
				return counter;		
			}
			else
			{
				counter = 0;
				
				// Only direct children are listed. counter counts delete attempts, not successful
				// deletes.
				File[] files = dir.listFiles();
	
				for (int i = 0; i < files.length; i++)
				{		
					files[i].delete();
					counter++;
				}
				
				return counter;		
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
			return -1;		
		}
	}
	   
	/**
	 * This function returns a Properties instance made by merging
	 * two Properties objects. 
	 * 
	 * @param properties1, properties2 - Properties objects to merge 
	 * @return (properties1 + properties2)
	 */
	
	public static Properties combineProperties(Properties properties1, Properties properties2)
	{
		// Make sure we are working with a copy!
		Properties returnProps = (Properties) properties1.clone();
		
		Enumeration keys = properties2.propertyNames();
		String key = null;

		while (keys.hasMoreElements())
		{
			key = (String) keys.nextElement();
			returnProps.put(key, properties2.getProperty(key));
		}
		
		return returnProps;
		
	}
	
	/**
	 * This function loads properties from a file. If the file cannot be 
	 * loaded, the function returns null.
	 * 
	 * @param fileName - property file path
	 * @return properties - Properties instance 
	 */
	
	public static Properties loadProperties(String fileName)
	{
		Properties returnValues = new Properties();
		FileInputStream propFile = null;
		
		try 
		{		
			propFile = new FileInputStream(fileName);
			returnValues.load(propFile);
		}
		catch (Exception e)
		{
			// Can be ignored
			return null;
		}
		finally
		{
			// propFile is still null when opening failed, and the resulting exception is ignored.
			try {propFile.close();} catch (Exception e) {}
		}
		
		return returnValues;
	}

	/**
	 * This function stores properties in a file. 
	 * 
	 * @param properties - Properties instance 
	 * @param fileName - property file path
	 */
	
	public static void storeProperties(Properties properties, String fileName) throws IOException
	{
		FileOutputStream propFile = null;
		try
		{
			propFile = new FileOutputStream(fileName);
			// "Header" is written as the comment line at the top of the file.
			properties.store(propFile, "Header");
		}

		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// propFile is still null when opening failed, and the resulting exception is ignored.
			try {propFile.close();} catch (Exception e) {}
		}
	}
	
	/**
	 * Download a resource from the Internet using HTTP and store as a file.
	 * The filename on the server will be used as the filename locally.
	 * 
	 * @param String source - The URL to fetch
	 * @param String targetDir - Target directory in which to store the file
	 * @return String filename - Name of the file that was downloaded
	 */
	public static String downloadFromHttpToDir(String source, String targetDir)
	{
		return downloadFromHttpToDir(source, targetDir, null);
	}

	
	/**
	 * Download a resource from the Internet using HTTP and store as a file. This is
	 * done synchronously.
	 * 
	 * @param String source - The URL to fetch
	 * @param String targetDir - Target directory in which to store the file
	 * @param String filename - The filename to give this file 
	 * @return String filename - Name of the file that was downloaded
	 */
	public static String downloadFromHttpToDir(String source, String targetDir, String filename)
	{
		String targetFile = null;
		InputStream input = null;
		FileOutputStream output = null;
		
		try
		{
			// Connect and fetch file
			Log.debug("Attempting to connect to URL " + source);
			URL url = new URL(source);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.connect();
			
			Log.debug("Content type of URL is " + connection.getContentType());
			
			// The extension is the last "."-separated token of the URL path. "/docs/report.pdf"
			// gives "pdf". getFile includes any query, so "/a.pdf?x=1" gives "pdf?x=1".
			if ((filename != null) && (filename.length() != 0))
			{
				// Extract the extension from the file
				String extension = "";
				StringTokenizer st = new StringTokenizer(url.getFile(), ".");
				while (st.hasMoreTokens()) extension = st.nextToken();
				// A "/" in the last token means the file name has no dot: no extension is added.
				if (extension.indexOf('/') > -1) extension = "";
				
                // targetDir is concatenated directly, so it must end with a separator.
                targetFile = targetDir + filename + (extension.length() > 0 ? "." + extension : "");
			}
			else
			{
				// Extract the file name from the resource
				String localFile = null;
				// The local name is the last "/"-separated token. "/x/y.zip" gives "y.zip".
				StringTokenizer st = new StringTokenizer(url.getFile(), "/");
				while (st.hasMoreTokens()) localFile = st.nextToken();
				
				targetFile = targetDir + localFile;
			}

			Log.debug("Downloading URL to file " + targetFile);
			
			input = connection.getInputStream();
			output = new FileOutputStream(targetFile);
			byte[] buffer = new byte[1024];
			int count = 0;
			int bytes = 0;

			while ((count = input.read(buffer)) != -1) {
			    output.write(buffer, 0, count);
			    bytes += count;
			}

			input.close();
			output.close();

			Log.debug("Download complete, " + bytes + " byte(s) copied");
		}
		catch (Exception e)
		{
			Log.error(e.getMessage(), e);
			// Null tells the caller the download failed.
			targetFile = null;
		}
		finally
		{
			// Both are still open when the copy failed; a null one is skipped by the ignored exception.
			try {input.close();} catch (Exception e) {}
			try {output.close();} catch (Exception e) {}
		}
		
		// Return the local file name
		return targetFile;
	}
	
	/**
	 * Read the contents of the given output stream into a temporary file whose name
	 * is returned to the caller as a String. It is up to the caller to delete the
	 * resulting file.
	 * 
	 * @param ByteArrayOutputStream baos - a stream containing the data to read
	 * @param String extension - the desired extension - just provide "xml", "csv" etc.
	 * @return String filename - Name of the file that was written to
	 */
	public static String readBytesToFile(ByteArrayOutputStream baos, String extension)
	{
	    try
	    {
	        // A null extension becomes an empty suffix, so the temp file gets no extension instead
	        // of the ".tmp" that a null suffix would give. "xml" becomes ".xml".
	        if (extension == null)
	        {
	            extension = "";
	        }
	        else if (extension.length() != 0)
	        {
	            extension = "." + extension;
	        }
		    // Write the results of the run to a temporary file.
	        File tempFile = File.createTempFile("stellent", extension);
	        
	        // The temp file is left on disk, and the caller deletes it.
	        return FileUtils.readBytesToFile(baos, tempFile);
	    }
	    catch (Exception ex)
	    {
	        Log.error(ex.getMessage(), ex);
	    }
        
        return null;
	}
	
	/**
	 * Write the contents of the given output stream into the given file whose name
	 * is returned to the caller as a String.
	 * 
	 * @param ByteArrayOutputStream baos - a stream containing the data to read
	 * @param File filename - the file to write to
	 * @return String filename - Name of the file that was written to
	 */
	public static String readBytesToFile(ByteArrayOutputStream baos, File filename)
	{
		String targetFile = null;
		
		try
		{
			if (!filename.exists())
			{
			    filename.createNewFile();
			}
			
			FileOutputStream output = new FileOutputStream(filename);
			baos.writeTo(output);
			
			baos.close();
			output.close();
			targetFile = filename.getAbsolutePath();			
		}
		catch (Exception e)
		{
			Log.error(e.getMessage(), e);
			targetFile = null;
		}
		
		// Return the local file name
		return targetFile;
	}
	
	
	/**
	 * Read the contents of the given file into a byte array output stream. The caller will need to convert this
	 * to a text string using the desired character set.
	 */
	public static ByteArrayOutputStream readFileToBytes(File filename) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream is = null;
		
		try
		{
		    // This exception is logged below, like any other failure, and thrown to the caller.
		    if (!filename.exists())
		    {
		        throw new IOException("File " + filename + " does not exist");
            }
		    else
		    {
		        is = new FileInputStream(filename);
				byte[] buffer = new byte[1024];
				
				int read = 0;
				while ((read = is.read(buffer)) != -1)
				{
				    baos.write(buffer, 0, read);
				}
			}
		}
		catch (Exception e)
		{
			Log.error(e.getMessage(), e);
			throw e;
		}
		finally
		{
			// is is still null when the file is missing, and the resulting exception is ignored.
			try {is.close();} catch (Exception e) {}
		}
		
		// Return the output stream
		return baos;
	}
	
	/**
	 * Read the contents of the given file into a String which is returned to the caller. 
	 */
	public static String readFileToString(File filename) throws IOException
	{
		// A missing or unreadable file makes this throw IOException.
		ByteArrayOutputStream baos = readFileToBytes(filename);
		// The bytes are always decoded as UTF-8, regardless of platform default.
		return baos.toString("UTF-8");
	}
	
	
	  /**
	   * Static method to check if a file is locked or in use, if file is locked it returns false.
	   * 
	   * @param file File instance.
	   * @return boolean value. True if file is not locked and can be modified safely otherwise false.
	   */
	  public static boolean canLock(File file)
	  {
	    boolean canLock = false;
	    
	    try
	    {
	      // "rwd" mode creates the file when it does not exist, so checking a missing path leaves
	      // an empty file behind.
	      FileChannel channel = new RandomAccessFile(file, "rwd").getChannel();
	      // try to lock the file
	      FileLock lock = null;
	      try
	      {
	        // tryLock returns null when another process holds a lock. It throws, which gives
	        // false, when this JVM already holds an overlapping lock. The lock is released at
	        // once, so the answer only holds for that moment.
	        lock = channel.tryLock();
	        if (lock != null)
	        {
	          canLock = true;
	        }
	      }
	      catch (Exception e)
	      {
	      }
	      finally
	      {
	        if (lock != null) {
	          lock.release();
	        }
	        if (channel != null) {
	          channel.close();
	        }
	      }
	    }
	    catch (Exception ignored) { }
	    
	    return canLock;
	  }
	
    
    /**
     * This function generates list of all files and directories inside a given dir (root).
     * @param root File instance representing the starting directory.
     * @param prefix String that represents the prefix of the String (relative) path of files. Null values are ok.
     * @return TreeSet List of all files found inside root, organized by name and sorted alphabetically.
     */
    public static TreeSet getAllSub(File root, String prefix) 
    {
        TreeSet ts=null;
        
		if (root == null || !root.exists() || !root.isDirectory()) 
		{
			return ts;
		}
		else 
		{
	     	String p=prefix;
			// The default prefix has its backslashes replaced by "/" to match the "/" separator
			// passed below. Mode 2 collects both files and directories.
			if (p == null) p = root.getAbsolutePath().replaceAll("\\\\", "/");
			HashMap v = new HashMap();
			getSubStructure(root, p, v, 2, "/");
			ts = new TreeSet(v.keySet());
			return ts;
		}
    }  
    
    /**
     * This function generates list of all directories inside a given dir (root).
     * @param root File instance representing the starting directory.
     * @param prefix String that represents the prefix of the String (absolute path) of directories. Null values are ok.
     * @return TreeSet List of all directories found inside root, organized by name and sorted alphabetically.
     */
    public static TreeSet getAllSubdirs(File root, String prefix) 
    {
        TreeSet ts=null;
        
		if (root == null || !root.exists() || !root.isDirectory()) 
		{
			return ts;
		}
		else 
		{
	     	String p=prefix;
			// Mode 1 collects directories only, keyed with "/" separators.
			if (p == null) p = root.getAbsolutePath().replaceAll("\\\\", "/");
			HashMap v=new HashMap();
			getSubFolders(root, p, v);
			ts=new TreeSet(v.keySet());
			return ts;
		}
    }
    
    /**
     * This function generates treemap of all files inside a given dir (root).
     * @param root File instance representing the starting directory.
     * @param prefix String that represents the prefix of the absolute path of files. Null values are ok.
     * @return TreeMap Map of all files found inside root, sorted alphabetically by path,
     * with the last modified date of each file as value.
     */
    public static TreeMap getAllStampedSubfiles(File root, String prefix) 
    {
        TreeMap t = null;
        
		if (root == null || !root.exists() || !root.isDirectory()) 
		{
			return t;
		}
		else 
		{
			String p=prefix; 
			HashMap v = new HashMap();
			if (p == null) p = root.getAbsolutePath();
			// Mode 0 collects files only, using the platform separator, and the prefix is not
			// normalised.
			getSubStructure(root, p, v, 0, File.separator);
			t = new TreeMap(v);
			return t;
		}
    }

    /**
     * This function generates list of all files inside a given dir (root).
     * @param root File instance representing the starting directory.
     * @param prefix String that represents the prefix of the absolute path of files. Null values are ok.
     * @return TreeSet List of all files found inside root, organized by name and sorted alphabetically.
     */
    public static TreeSet getAllSubfiles(File root, String prefix) 
    {
        TreeSet ts;
        TreeMap t;
        
		t = getAllStampedSubfiles(root, prefix);
		
	    if (t != null) 
	    {
	    	// Only the paths are kept, and the last-modified dates are dropped.
	    	ts = new TreeSet(t.keySet());
	    	return ts;
	    }
	    else 
	    {
	    	return null;
	    }
    }
 
    /**
     * This function generates list of all directories inside a given dir (parent). The parameter
     * String path can be null or empty.
     * @param parent File instance representing the starting directory.
     * @param path String that represents the prefix of the absolute path of directories.
     * @param v HashMap that will receive the directories found. The HashMap will have as a key a directory
     * and as a value the directory last modified date.
     */
    private static void getSubFolders(File parent, String path, HashMap v) 
    {
		getSubStructure(parent, path, v, 1, "/");
    }

    /**
     * This function generates list of all files/directories inside a given dir (parent). Directories
     * that cannot be listed are skipped. The parameter String path can be null or empty.
     *
     * @param parent File instance representing the starting directory.
     * @param path String that represents the prefix of the absolute path of files.
     * @param v HashMap that will receive the files/directories found. The HashMap will have as a key a file
     * and as a value the file last modified date.
     * @param getDirs integer value orientating if getSubStructure should return files or folders. Values 
     * allowed are 0 for Files and 1 for Directories. If 2 the method treats both files and dirs in
     * the same way.
     */
    private static void getSubStructure(File parent, String path, HashMap v, int getDirs, String pathSeparator) 
    {
		String[] items;
		File f = null;
		String fullpath = null;
		int i;

		// list() returns null for an unreadable directory or a non-directory, and that branch is
		// skipped silently.
		items = parent.list();
		if (items == null)
		{
			return;
		}
		for (i = 0; i < items.length; i ++) 
		{
			f = new File(parent.getAbsolutePath() + pathSeparator + items[i]);
			if (f.exists())
			{
				// An empty path gives relative names. A path that already ends in the separator
				// does not get a second one. For example, "C:/data" with "x" gives "C:/data/x".
				if (path == null || path.length() == 0) 
				{
					fullpath = items[i];
				}
				else if (path.endsWith(pathSeparator)) 
				{
					fullpath = path + items[i];
				}
				else 
				{
					fullpath = path + pathSeparator + items[i];
				}
								
				// getDirs values: 1 keeps directories, 0 keeps files, and 2 keeps both. Any other
				// value records nothing but still recurses.
				if ((getDirs == 1 && f.isDirectory())
				|| (getDirs == 0 && !f.isDirectory())
				|| (getDirs == 2)) 
				{
					v.put(fullpath, new Date(f.lastModified()));			
				}
				
				// Every directory is recursed into in all modes, so files at any depth are found.
				// The child's prefix is its own full path.
				if (f.isDirectory()) 
				{	
					getSubStructure(f, fullpath, v, getDirs, pathSeparator);
				}
			}
		}	
	}
}
