/*
 * Base class for transfer controllers. It holds settings passed through setters or read back from
 * a Conf object, turns the selected sources into a checked flat list of files, compresses files or
 * folders to zip or gzip, computes CRC32 or MD5 checksums up to an offset, and builds target names
 * from an overwrite mode or a name template. init must run after setRawConf and the list, limit
 * and filter setters, because it builds the TransferFileFilter and the filter instances that
 * isAllowed and executeFilter use. Subclasses supply execute, begin and cancel. Compression and
 * checksum helpers report progress to the listener lists on the calling thread.
 */
package zalderex.transfer.client.core;

import java.awt.Container;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zalderex.transfer.client.mdesign.AuthenticationModel;
import zalderex.transfer.client.mdesign.AuthenticationPane;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractTransferController implements TransferController {
	private final static Log log = LogFactory.getLog(AbstractTransferController.class);
	/**
	 * Static, so it is shared by every controller: init replaces it whenever the configured
	 * buffersize is positive, which changes the buffer for all instances.
	 */
	public static int BUFFERSIZE = 4096;
	public static String ZIPEXTENSION = "zip";
	public static String GZIPEXTENSION = "gz";
	//listeners
	private ArrayList slisteners =null;
	/**
	 * One list per event kind. Each list is created in the constructor and its getter returns the
	 * list itself, so changes made to the returned list change the controller's listeners.
	 */
	private ArrayList tlisteners =null;
	private ArrayList clisteners =null;
	private ArrayList flisteners =null;
	private ArrayList plisteners =null;
	private ArrayList cslisteners =null;
	//properties
	private List source =null;
	private List target =null;
	private Object ext =null; 
	private String tmpDir =null;
	/**
	 * Numeric limits start at -1. In the methods below a negative maxfiles or maxdepth means no
	 * limit. A chunksize or zipmaxsize of zero or less also means no limit.
	 */
	private long maxsize =-1;
	private long fullmaxsize =-1;
	private long minsize =-1;
	private long maxfiles =-1;
	private long maxdepth =-1;
	private long chunksize =-1;
	private long timeout =-1;
	private int retrycount =0;
	private int retrydelay =2;
	private String whitelist =null;
	private String blacklist =null;
	private String zipignorelist =null;
	private String zipfolder =null;
	private long zipmaxsize =-1;
	private String template =null;
	private String templateScope =null;
	private String overwrite =null;
	private String resume =null;
	/**
	 * Set only by subclasses through the protected setter. It stays -1 until one does.
	 */
	private long resumeOffset =-1;
	private String authentication =null;
	private String policy =null;
	private HashMap parameters =null;
	private HashMap metaProperties =null;
	private String metaScope =null;
	private String encoding =null;
	private String paramFile =null;
	private String rootdir =null;
	private String hidden =null;
	private String ziponfly =null;
	private String username =null;
	private String password =null;
	private URL serverurl =null;
	private String preprocessingfilterimpl =null;
	/**
	 * The filter under the reserved id "preprocessing". It is kept apart from the filter map, and
	 * init skips that id in the chain.
	 */
	private TransferFilter preprocessingfilter =null;
	/**
	 * The chain order is filter ids. filterimpl maps id to class name and filter maps id to
	 * instance. The empty-string id is the default that the id-less getFilter, setFilter and
	 * executeFilter use.
	 */
	private List filterIDs =null;
	private HashMap filterimpl =null;
	private HashMap filter =null;//TransferFilter implementation
	private String filterchain =null;
	private Conf rawconf =null;
	private TransferFileFilter tff =null;
    private TransferFileFilter zipff =null;
    private Container parentContainer =null;
    private boolean threaded =true;
    //status
    private int status =0;
	
	/**
	 * Creates the filter maps and listener lists so that the add and remove methods and init never
	 * meet null. The default encoding is ISO-8859-1 and the default upload parameter name is
	 * "uploadfile". All other fields keep their declared defaults.
	 */
	public AbstractTransferController() {
		super();
		source =null;
		target=null;
		serverurl =null;
		tmpDir =null;
		policy =null;
		template =null;
		templateScope =null;
		overwrite =null;
		resume =null;
		authentication =null;
		hidden =null;
		ziponfly =null;
		username =null;
		password =null;
		preprocessingfilterimpl =null;
		preprocessingfilter =null;
		filterIDs =new ArrayList();
		filterimpl =new HashMap();
		filter =new HashMap();
		filterchain =null;
		//instantiate listener containers
		tlisteners = new ArrayList();
		slisteners = new ArrayList();
		clisteners = new ArrayList();
		flisteners = new ArrayList();
		plisteners = new ArrayList();
		cslisteners = new ArrayList();
		encoding ="ISO-8859-1";
		paramFile ="uploadfile";
		tff =null;
		zipff =null;
	}
	
	/**
	 * rawconf is used at once, so setRawConf must come first. Later calls only build filters whose
	 * ids have no instance yet.
	 */
	public void init() throws ClientException {
		boolean writableDirOnly =false;
		String dialogSelectionMode =rawconf.getResource("filechooser.dialog.selectionmode");
		// The mode "writabledirectoriesonly" is passed into both file filters.
		// getAllowedSourceFiles checks the same resource for "filesonly".
		if (dialogSelectionMode!=null&&dialogSelectionMode.equalsIgnoreCase("writabledirectoriesonly")) writableDirOnly =true;
		tff = new TransferFileFilter(blacklist,whitelist,maxsize,minsize,hidden,writableDirOnly);
		// The zip ignore list goes in as the blacklist of a second filter. When the list is empty
		// zipff stays null and compress skips the ignore check.
		if (zipignorelist!=null&&zipignorelist.length()>0) zipff = new TransferFileFilter(zipignorelist,null,maxsize,minsize,hidden,writableDirOnly);
		// If the value parses to zero or less, BUFFERSIZE keeps its current value.
		int buffersize =(int)rawconf.getLong(rawconf.getProperty("buffersize"));
		if (buffersize >0) {
			BUFFERSIZE = buffersize;
			log.debug("buffersize=" +BUFFERSIZE);
		}
		//instantiate filters
		try {
			// A failure to load or construct the preprocessing filter is only logged, and init
			// carries on with preprocessingfilter left null.
			preprocessingfilter =getFilterInstance(preprocessingfilterimpl);
			if (preprocessingfilter !=null) {
				log.info("Filter[preprocessing] instantiated: " +preprocessingfilterimpl);
				preprocessingfilter.init(this,"preprocessing");
			}
		}catch (Exception ex) {log.error(ex);}
		Iterator filterit =filterIDs.iterator();
		ArrayList missingFilter =new ArrayList();
	    while(filterit.hasNext()) {
	    	String filterID =(String)filterit.next();
	    	// "preprocessing" is reserved for preprocessingfilter, so a chain entry with that id
	    	// is logged and skipped.
	    	if ("preprocessing".equalsIgnoreCase(filterID)) {
	    		log.error("Reserved filter identifier: " +filterID);
	    		continue;
	    	}
	    	// Ids that already have an instance, for example one given through setFilter before
	    	// init, are not rebuilt.
	    	if (filter.get(filterID)==null) {
		    	String filterclass =(String)filterimpl.get(filterID);
		    	if (filterclass!=null) {
			    	TransferFilter tfilter =null;
			    	try {
			    		tfilter =getFilterInstance(filterclass);
			    		if (tfilter !=null) filter.put(filterID,tfilter);
			    	}catch (Exception e) {
			    		log.error(e);
			    		missingFilter.add(filterID);
			    	}
			    	if (tfilter !=null) {
			    		log.info("Filter[" +filterID +"] instantiated: " +filterclass);
			    		// The filter is initialised only after it is stored, so it can already be
			    		// found by its id during its own init.
			    		tfilter.init(this,filterID);
			    	}
		    	}
	    	}
	    }
	    //purge missing filters from chain
	    filterIDs.removeAll(missingFilter);
	}
	
	/**
	 * Loads the class by name and calls its public constructor that takes a Conf, passing rawconf.
	 * A null name gives null. Lookup, constructor or cast failures are thrown to the caller.
	 */
	private TransferFilter getFilterInstance(String filterclass) throws Exception {
		TransferFilter tfilter =null;
    	if (filterclass!=null) {
	    	Class aClass = Class.forName(filterclass);
	        Class[] argsClass = new Class[] { Conf.class };
	        Constructor c = aClass.getConstructor(argsClass);
	        Object[] args = new Object[] { rawconf };
	        tfilter =(TransferFilter)c.newInstance(args);
    	}
    	return tfilter;
	}
	
	public abstract Object execute() throws ClientException;
	public abstract void begin();
	public abstract void cancel();
	
	/**
	 * Source entries are path strings. Files are added as they are, and directories are expanded
	 * through recurse up to maxdepth. An empty or null source gives an empty list.
	 */
	protected ArrayList getAllowedSourceFiles() throws ClientException {
		ArrayList flatlst =new ArrayList();
		if (source!=null&&source.size()>0) {
			String filesonly =rawconf.getResource("filechooser.dialog.selectionmode");
			Iterator files =source.iterator();
			while(files.hasNext()) {
				File current =new File((String)files.next());
				if (current.isDirectory()) {
					// In "filesonly" selection mode any directory in the source aborts the whole
					// listing.
					if (filesonly!=null&&filesonly.equalsIgnoreCase("filesonly")) throw new ClientException("directories not allowed",current.getAbsolutePath());
					recurse(current,flatlst,0,maxdepth);
				}else flatlst.add(current);
			}
			// The count is checked before filtering. With maxfiles 2 and three files, the call
			// throws even if one of the three would later be filtered out.
			if (maxfiles>=0) {
				if (flatlst.size()>maxfiles) throw new ClientException("max files exceeded",String.valueOf(maxfiles));
			}
			ArrayList filteredflatlst = new ArrayList();
			Iterator it =flatlst.iterator();
			while(it.hasNext()) {
				File current =(File)it.next();
				// Under the abort policy isAllowed throws on the first rejected file instead of
				// returning false.
				if (isAllowed(current)) filteredflatlst.add(current);
			}
			flatlst = filteredflatlst;
		}
		return flatlst;
	}
	
	/**
	 * Needs init to have built tff. With a null or "abort" policy the checks run in order (max
	 * size, min size, whitelist, blacklist, hidden) and the first failure throws. With any other
	 * policy a failing file just returns false.
	 */
	public boolean isAllowed(File current) throws ClientException {
		boolean allowed =true;
		if (getPolicy()!=null&&!getPolicy().equalsIgnoreCase("abort")) {
			if (tff.checkSize(current)&&tff.checkMinSize(current)
			&&tff.checkWhitelist(current)
			&&!tff.checkBlacklist(current)&&tff.checkHidden(current)) allowed =true; 
			else allowed =false;
		}else {
			//Abort
			if (!tff.checkSize(current)) throw new ClientException("max size exceeded",current.getAbsolutePath());
			if (!tff.checkMinSize(current)) throw new ClientException("min size no reached",current.getAbsolutePath());
			if (!tff.checkWhitelist(current)) throw new ClientException("extension not allowed",current.getAbsolutePath());
			// checkBlacklist returns true for a listed file, which is why it is not negated here
			// as the others are.
			if (tff.checkBlacklist(current)) throw new ClientException("extension not allowed",current.getAbsolutePath());
			if (!tff.checkHidden(current)) throw new ClientException("hidden file not allowed",current.getAbsolutePath());
		}
		return allowed;
	}
	
	/**
	 * Uses the same policy rule as isAllowed: a null or "abort" policy throws when the archive is
	 * larger than zipmaxsize, and any other policy returns false. A zipmaxsize of zero or less
	 * lets every archive through.
	 */
	public boolean checkZipMaxSize(File zipfile) throws ClientException {
		boolean allowed =true;
		if (zipmaxsize>0) {
			if (zipfile.length()>zipmaxsize) {
				if (getPolicy()==null||getPolicy().equalsIgnoreCase("abort")) {
					throw new ClientException("compressed max size exceeded",zipfile.getAbsolutePath());
				}else allowed =false;
			}
		}
		return allowed;
	}
	
	/**
	 * dir is at the given level, and a subfolder at level+1 is entered only if level+1 is at most
	 * depth. With depth 0 only files directly inside a source folder are listed; with depth 1,
	 * files one subfolder down are too. Folders only add the files they contain.
	 */
	protected void recurse(File dir, ArrayList target, long level, long depth) {
		File[] flist = dir.listFiles();
		// listFiles returns null for an unreadable path, and such a folder adds nothing, just as
		// an empty one does.
		if (flist==null||flist.length<=0) return;
		else {
			for (int l=0;l<flist.length;l++) {
				File cfile =flist[l];
				if (cfile.isDirectory()) {
					if (depth>-1) {
						if (level+1<=depth) recurse(cfile,target,level+1,depth);
					}else recurse(cfile,target,level+1,depth);
				}else target.add(cfile);
			}
		}
	}
	
	/**
	 * Returns the length divided by the chunk size, rounded up. For example, a length of 10 with
	 * chunksize 4 gives (10-2)/4=2, and the remainder 2 raises it to 3. An empty file gives 0
	 * chunks. If chunking is off or the path is not a file, the result is 1.
	 */
	protected long getChunks(File file) {
		if (chunksize>0&&file.isFile()) {
			long length =file.length();
			long	chunks =(length-(length%chunksize))/chunksize;
			if (((length)-(chunksize*chunks))>0) chunks++;
			return chunks;
		}
		return 1;
	}
	
	/**
	 * Returns the remainder of the length by the chunk size: 10 and 4 give 2. It is 0 both when
	 * the length divides evenly (8 and 4) and when chunking is off.
	 */
	protected long getLastChunkSize(File file) {
		if (chunksize>0&&file.isFile()) {
			long length =file.length();
			return length%chunksize;
		}
		return 0;
	}
	
	protected Object executeFilter(Object input) throws ClientException {
		return executeFilter(input,"");
	}
	
	/**
	 * Returns null for a null id, for an id with no instance, or when the filter itself returns
	 * null, so these cases look the same to the caller.
	 */
	protected Object executeFilter(Object input,String id) throws ClientException {
		Object output =null;
		if (id!=null) {
			if (id.equals("preprocessing")) {
				if (preprocessingfilter !=null) output =preprocessingfilter.execute(input);
			}else {
				TransferFilter tfilter =(TransferFilter)filter.get(id);
				if (tfilter!=null) output =tfilter.execute(input);
			}
		}
		return output;
	}
	
	protected void cleanFilter(String id) {
		if (id!=null) {
			if (id.equals("preprocessing")) {
				if (preprocessingfilter !=null) preprocessingfilter.clean();
			}else {
				TransferFilter tfilter =(TransferFilter)filter.get(id);
				if (tfilter!=null) tfilter.clean();
			}
		}
	}
	
	/**
	 * Cleans the default filter stored under the empty-string id.
	 */
	protected void cleanFilter() {
		//Clean default
		cleanFilter(""); 
	}

	protected File compress(File file) {
		return compress(file,"zip");
	}
	
	/**
	 * An alg of "gzip" picks the gz format, and any other value picks zip.
	 */
	protected File compress(File file, String alg) {
		File result =null;
		String zext =ZIPEXTENSION;
		if (alg!=null&&alg.equalsIgnoreCase("gzip")) zext =GZIPEXTENSION;
		// A folder always goes to a zip archive named folder path plus ".zip", placed beside the
		// folder. The alg and the temporary folder are ignored here.
		if (file.isDirectory()) {
    		result =compressFolder(file,new File(file.getAbsoluteFile()+"."+ZIPEXTENSION));	
    		return result;
		}
		if (zipff!=null) {
			// A file on the zip ignore list returns null before any listener is told, so the
			// caller gets no started or failed event.
			if (zipff.checkBlacklist(file.getName())) return result;
		}
		Iterator it =null;
		it =getCompressListeners().iterator();
		while(it.hasNext()) {
			CompressListener lst =(CompressListener)it.next();
			lst.compressStarted(file,file.length());
		}
		File zipfile =null;
		String tmpfolder =getTmpFolder();
    	// The archive goes in the temporary folder when getTmpFolder gives one, otherwise beside
    	// the source file. For example, a.txt becomes a.txt.zip or a.txt.gz.
    	if (tmpfolder!=null) zipfile =new File(tmpfolder+"/"+file.getName()+"."+zext);
    	else zipfile =new File(file.getAbsoluteFile()+"."+zext);
    	// An existing archive is never overwritten. The call reports a failure and returns null,
    	// even though compressStarted has already fired.
    	if (!zipfile.exists()) {
    		log.debug("Compressing : "+file.getAbsolutePath() +" ("+zext +")");
    		DeflaterOutputStream zos =null;
    		FileInputStream fin =null;
    		byte[] buffer =new byte[BUFFERSIZE];
    		try {
    			fin = new FileInputStream(file);
    			// gzip holds a single stream with no entry name. zip gets one entry named after
    			// the source file.
    			if (zext.equalsIgnoreCase(GZIPEXTENSION)) {
    				zos =new GZIPOutputStream(new FileOutputStream(zipfile));
    			}else {
    				zos =new ZipOutputStream(new FileOutputStream(zipfile));
    				((ZipOutputStream)zos).putNextEntry(new ZipEntry(file.getName()));
    			}
    			int read =-1;
    			while((read =fin.read(buffer))!=-1) {
    				zos.write(buffer,0,read);
    				// Listeners get each block's uncompressed byte count, not the compressed size.
    				compressingNotification(read);
    			}
    			zos.flush();
    			if (zext.equalsIgnoreCase(ZIPEXTENSION)) ((ZipOutputStream)zos).closeEntry();
    			zos.close();
    			// The streams are set to null once closed, so the finally block does not close
    			// them a second time.
    			zos =null;
    			fin.close();
    			fin =null;
    			result =zipfile;
    			it =getCompressListeners().iterator();
    			while(it.hasNext()) {
    				CompressListener lst =(CompressListener)it.next();
    				lst.compressCompleted(result,result.length());
    			}
    		}catch (Exception e) {
    			log.info("Cannot create archive : ",e);
    			compressionFailedNotification(new ClientException(e));
    		}finally {
    			if (zos!=null) try {zos.close();}catch (IOException e) {};
    			if (fin!=null) try {fin.close();}catch (IOException e) {};
    		}
    		log.debug("Compression completed");
    	}else {
    		log.info("Cannot compress : "+file.getAbsolutePath());
    		compressionFailedNotification(new ClientException("Cannot create archive"));
    	}
    	return result;
	}
	
	/**
	 * Listeners get -1 for the sizes because no total is computed for a folder. A plain file
	 * returns null without any event. The entries are not checked against the ignore list or the
	 * transfer filter.
	 */
	protected File compressFolder(File folder, File zipfile) { 
    	File result =null;
    	if (folder.isFile()) return result;
		Iterator it =null;
		it =getCompressListeners().iterator();
		while(it.hasNext()) {
			CompressListener lst =(CompressListener)it.next();
			lst.compressStarted(folder,-1);
		}
    	if (!zipfile.exists()) {
    		log.debug("Compressing folder : "+folder.getAbsolutePath());
    		// Creates missing parent folders, since ZipOutputStream cannot create them itself.
    		if (!zipfile.getParentFile().exists()) zipfile.getParentFile().mkdirs();
    		ZipOutputStream zos =null;
    		try {
    			byte[] buffer =new byte[BUFFERSIZE];
    			zos =new ZipOutputStream
    			(new BufferedOutputStream(new FileOutputStream(zipfile)));
    			// The folder is both the start point and the root for entry names, and the depth
    			// limit is the same maxdepth that getAllowedSourceFiles uses.
    			recursiveCompress(zos,folder,folder,buffer,0,getMaxDepth());
    			zos.close();
    			zos =null;
    			result =zipfile;
    			it =getCompressListeners().iterator();
    			while(it.hasNext()) {
    				CompressListener lst =(CompressListener)it.next();
    				lst.compressCompleted(result,-1);
    			}
    		}catch (Exception e) {
    			log.info("Cannot create folder archive : ",e);
    			compressionFailedNotification(new ClientException(e));
    		}finally {
    			try {
    				if (zos!=null) zos.close();
    			}catch (IOException e) {}
    		}
    		log.debug("Folder compression completed");
    	}else {
    		log.info("Cannot compress folder : "+folder.getAbsolutePath()+"to : "+zipfile.getAbsolutePath());
    		compressionFailedNotification(new ClientException("Cannot create archive"));
    	}
    	return result;
    }
    
    /**
     * Entry names are the root folder's name, a slash, then the path relative to the root, with
     * backslashes turned into slashes. For example, /home/u/docs/x/y.txt under root /home/u/docs
     * becomes "docs/x/y.txt". The depth rule is the same as in recurse.
     */
    protected void recursiveCompress
    (ZipOutputStream zos,File folder,File rootFolder,byte[] buffer,long level,long depth) 
    throws IOException {
		File[] files =folder.listFiles();
		if (files!=null) {
			if (files.length>0) {
		        for (int i=0;i<files.length;i++) {
		            File file =files[i];
		            if (file.isFile()) {
		            	BufferedInputStream bin =
		            		new BufferedInputStream(new FileInputStream(file));
		            	try {
			            	String entryName =file.getAbsolutePath();
			            	String folderName =rootFolder.getAbsolutePath();
			            	// The +1 skips the separator after the root path.
			            	entryName =entryName.substring(folderName.length()+1);
			            	entryName =rootFolder.getName()+"/"+entryName;	            	
			            	entryName =entryName.replace('\\','/');	            
			            	ZipEntry entry = new ZipEntry(entryName);
			                zos.putNextEntry(entry);
			                int read =-1;
			                while((read =bin.read(buffer))!=-1) 
			                	zos.write(buffer,0,read);
			                zos.flush();
			                zos.closeEntry();
			                bin.close();
			                bin =null;
		            	}finally {
		            		if (bin!=null) try {bin.close();}catch (IOException e) {};
		            	}
		            }else {
		       			if (depth>-1) {
		    				if (level+1<=depth) recursiveCompress(zos,file,rootFolder,buffer,level+1,depth);
		    			}else recursiveCompress(zos,file,rootFolder,buffer,level+1,depth);
		            }
		        }
			}else {
				String entryName =folder.getAbsolutePath();
            	String folderName =rootFolder.getAbsolutePath();
            	if (entryName.length()>folderName.length()) {
	            	entryName =entryName.substring(folderName.length()+1)+"/";
	            	entryName =rootFolder.getName()+"/"+entryName;
            	}else entryName =rootFolder.getName()+"/";
            	entryName =entryName.replace('\\','/');
            	ZipEntry entry = new ZipEntry(entryName);
                zos.putNextEntry(entry);
                zos.closeEntry();
			}
        }
     }
    
    /**
     * Sends each listener the byte count of one block written during compress.
     */
    protected void compressingNotification(int size) {
		Iterator it =getCompressListeners().iterator();
		while(it.hasNext()) {
			CompressListener lst =(CompressListener)it.next();
			lst.dataCompressed(size);
		}
    }
    
    protected void compressionFailedNotification(ClientException e) {
		Iterator it =getCompressListeners().iterator();
		while(it.hasNext()) {
			CompressListener lst =(CompressListener)it.next();
			lst.compressFailed(e);
		}
    }
    
    protected void checksumStartedNotification(String type) {
		Iterator it =getChecksumListeners().iterator();
		while(it.hasNext()) {
			ChecksumListener lst =(ChecksumListener)it.next();
			lst.checksumStarted(type);
		}
    }
    
    protected void checksumCompletedNotification(String checksum) {
		Iterator it =getChecksumListeners().iterator();
		while(it.hasNext()) {
			ChecksumListener lst =(ChecksumListener)it.next();
			lst.checksumCompleted(checksum);
		}
    }
    
	//attempt 0=current filename, >0 renaming
	public String rename(String filename,String tmpl,int attempt) {
		String newfilename =null;
		String fext ="";
		String fname ="";
		String sfname ="";
		int inde =filename.lastIndexOf(".");
		if (inde>0) {
			fname =filename.substring(0,inde);
			fext =filename.substring(inde,filename.length());
		}else fname =filename;
		int inds =filename.indexOf(".");
		if (inds>0) {
			sfname =filename.substring(0,inds);
		}else sfname =filename;
		if (attempt>0) {
			// "false" tells transfer listeners the upload failed and returns null. For "a.txt" at
			// attempt 2, indexrename gives "a_2.txt" and indexrename2 gives "a(2).txt". An unknown
			// mode returns null without any notice.
			if (getOverwrite().equalsIgnoreCase("false")) {
				Iterator oit =getTransferListeners().iterator();
				while(oit.hasNext()) {
					TransferListener lst =(TransferListener)oit.next();
					lst.transferFailed(new ClientException("overwrite not allowed"));
				}
				log.info("Upload failed : Overwrite not allowed");
				newfilename =null;
				return newfilename;
			}else if (getOverwrite().equalsIgnoreCase("indexrename")) {
				newfilename =fname+"_"+attempt+fext;
			}else if (getOverwrite().equalsIgnoreCase("indexrename2")) {
				newfilename =fname+"("+attempt+")"+fext;
			}else if (getOverwrite().equalsIgnoreCase("timerename")) {
				newfilename =fname+"_"+System.currentTimeMillis()+fext;
			}
		}else {
			String regtmpl =null;
			newfilename =filename;
			// A template is plain text, plain text followed by "|:regex=...:", or ":regex=...:"
			// alone. The regex part is applied after the placeholders.
			if (tmpl !=null&&tmpl.length()>0) {
	            String prefix =":regex=";
	            String suffix =":";
	            String pipe ="|";
	            int pind =tmpl.indexOf(pipe+prefix);
	            // The pipe must come after at least one character. A template starting with
	            // "|:regex=" is treated as plain text.
	            if (pind >0) {
	                regtmpl =tmpl.substring(pind +1,tmpl.length());
	                tmpl =tmpl.substring(0,pind);
	            }else if (tmpl.startsWith(prefix)&&tmpl.endsWith(suffix)) {
	            	regtmpl =tmpl;
	            	tmpl =null;
	            }
	            if (tmpl !=null) {
	            	newfilename =tmpl;
	            	// replaceAll reads "$" in a replacement as a group reference, so any "$" in
	            	// the values is escaped before they are put in.
	            	if (filename.indexOf("$")>-1) filename =filename.replaceAll("\\$","\\\\\\$");
	    			if (fext.indexOf("$")>-1) fext =fext.replaceAll("\\$","\\\\\\$");
	    			if (fname.indexOf("$")>-1) fname =fname.replaceAll("\\$","\\\\\\$");
	    			if (sfname.indexOf("$")>-1) sfname =sfname.replaceAll("\\$","\\\\\\$");
					if (newfilename.indexOf(":timestamp:")>-1) {
						// Placeholders are replaced one after another, so a value put in earlier
						// that contains a later placeholder is replaced as well.
						newfilename =newfilename.replaceAll(":timestamp:",String.valueOf(System.currentTimeMillis()));
					}
					if (newfilename.indexOf(":identifier:")>-1) {
						newfilename =newfilename.replaceAll(":identifier:",String.valueOf(rawconf.getNextIdentifier()));
					}
					if (newfilename.indexOf(":filename:")>-1) {
						newfilename =newfilename.replaceAll(":filename:",filename);
					}
					if (newfilename.indexOf(":extension:")>-1) {
						newfilename =newfilename.replaceAll(":extension:",fext);
					}
					if (newfilename.indexOf(":name:")>-1) {
						newfilename =newfilename.replaceAll(":name:",fname);
					}
					if (newfilename.indexOf(":shortname:")>-1) {
						newfilename =newfilename.replaceAll(":shortname:",sfname);
					}
					if (newfilename.indexOf(":shortnameid:")>-1) {
						// Puts a 0 before a single final digit that follows a non-digit: "img5"
						// becomes "img05" and "img15" is unchanged. "$10" is read as group 1
						// followed by a literal 0, because only two groups exist.
						String sfnameid =sfname.replaceAll("(\\D)(\\d)$","$10$2");
						newfilename =newfilename.replaceAll(":shortnameid:",sfnameid);
					}
	            }
	            // The form is ":regex=PATTERN:REPLACEMENT:", split at the last inner colon, and a
	            // missing colon means an empty replacement. For example, ":name:.bak|:regex=a:b:"
	            // on "data.txt" gives "data.bak", then "dbtb.bbk".
	            if (regtmpl !=null&&regtmpl.startsWith(prefix)&&regtmpl.endsWith(suffix)) {
	    			String regexp =regtmpl.substring(prefix.length(),regtmpl.length()-suffix.length());
	    			String rep ="";
	    			int ind =regexp.lastIndexOf(":");
	    			if (ind!=-1) {
	    				rep =regexp.substring(ind+1,regexp.length());
	    				regexp =regexp.substring(0,ind);
	    			}
	    			newfilename =newfilename.replaceAll(regexp,rep);
	    		}
            }			
		}
		return newfilename;
	} 
	
	/**
	 * Covers the first offset bytes, or the whole file when offset is negative. Listeners get the
	 * value as a decimal string.
	 */
	public long getCRC32(File file, long offset) {
		long crc =-1;
		CRC32 crc32 =new CRC32();
		checksumStartedNotification("CRC32");
		computeChecksum(file,offset,crc32);
		crc =crc32.getValue();
		checksumCompletedNotification(String.valueOf(crc));
		return crc;
	}
	
	/**
	 * Listeners get the digest as lowercase hex. If MD5 is not available, no listener event fires
	 * and null is returned.
	 */
	public byte[] getMD5(File file, long offset) {
		byte[] md5 =null;
		MessageDigest hash =null;
		try {
			hash =MessageDigest.getInstance("MD5");
			checksumStartedNotification("MD5");
			computeChecksum(file,offset,hash);
			md5 =hash.digest();
			checksumCompletedNotification(hexDump(md5).toLowerCase());
		}catch (NoSuchAlgorithmException e) {
			log.error(e);
		}
		return md5;
	}
	
	/**
	 * Gives two uppercase hex characters per byte, for example 0xFF becomes "FF". A null or empty
	 * array gives null.
	 */
	public String hexDump(byte[] in) {
		String hex =null;
		byte ch =0;
		int i =0;
		if (in==null||in.length<=0) return hex;
		String[] table ={"0","1","2","3","4","5","6",
						 "7","8","9","A","B","C","D","E","F"};
		StringBuffer out =new StringBuffer(in.length*2);
		while (i <in.length) {
		ch =(byte)(in[i]&0xF0);
		ch =(byte)(ch >>>4);
		// (byte)(b&0xF0) is negative when the top bit is set, and >>> on its widened int keeps the
		// high bits. This mask brings the index back into 0..15.
		ch=(byte)(ch&0x0F);
		out.append(table[ch]);
		ch =(byte)(in[i]&0x0F); 
		out.append(table[ch]);
		i++;
		}
		hex =new String(out);
		return hex;
	}
	
	/**
	 * Feeds the first offset bytes of the file into a CRC32 or MessageDigest. A negative offset
	 * becomes length+1, so the whole file is read.
	 */
	protected void computeChecksum(File file, long offset, Object checksum) {
		InputStream is =null;
		if (offset<0) offset=file.length()+1;
		try {
			is =new BufferedInputStream(new FileInputStream(file));
			byte[] buffer =new byte[1024];
			int read =-1;
			long bytesRead =0;
			while ((read =is.read(buffer))>0) {
				bytesRead +=read;
				// Once the running total reaches offset, only the part of the last block up to
				// offset is added, and then the loop stops. For example, with offset 1500 and two
				// 1024-byte reads, all of the first block is added and 1024-548=476 bytes of the
				// second. An offset of 0 adds nothing.
				if (bytesRead<offset) {
					if (checksum instanceof CRC32) {
						((CRC32)checksum).update(buffer,0,read);
						continue;
					}else if (checksum instanceof MessageDigest) {
						((MessageDigest)checksum).update(buffer,0,read);
						continue;
					}
				}else {
					if (checksum instanceof CRC32) {
						((CRC32)checksum).update(buffer,0,(read-(int)(bytesRead-offset)));
						break;
					}else if (checksum instanceof MessageDigest) {
						((MessageDigest)checksum).update(buffer,0,(read-(int)(bytesRead-offset)));
						break;
					}
					break;
				}
			}
		}catch (IOException e) {
			log.error(e);
		}finally {
			try {
				if (is !=null) {
					is.close();
					is =null;
				}
			}catch (IOException e) {}
		}
	}
	
	/**
	 * The value "javatmpdir" means the JVM temporary directory. Any other path is created if
	 * missing, and null is returned if that fails, so compress then writes beside the source. A
	 * null tmpDir returns null.
	 */
	public String getTmpFolder() {
		String tmpfolder =getTmpDir();
		if (tmpfolder!=null) {
			if (tmpfolder.equals("javatmpdir")) tmpfolder =System.getProperty("java.io.tmpdir");
    		else {
    			File fd =new File(tmpfolder);
    			if (!fd.exists()) {
    				boolean created =fd.mkdirs();
    				if (!created) tmpfolder =null;
    			}
    		}
			log.debug("Temporary folder : "+tmpfolder);
		}
		return tmpfolder;
	}
	
	/**
	 * The username and password are read from the model after the pane returns. Any choice other
	 * than AUTH_OK_OPTION gives null.
	 */
	public PasswordAuthentication authenticate(AuthenticationModel model, int attempt) {
		PasswordAuthentication pa =null;
		AuthenticationPane auth =new AuthenticationPane(getRawConf());
		auth.setParent(getParentContainer());
		auth.setAuthenticationModel(model);
		auth.setAttempt(attempt);
		int selection =auth.popup();
		if (selection==AuthenticationPane.AUTH_OK_OPTION) {
			pa =new PasswordAuthentication(model.getUsername(),model.getPassword());
		}
		return pa;
	}

	/**
	 * Null listeners are ignored. The same listener can be added twice and will then get each
	 * event twice, and a remove takes out only one copy.
	 */
	public void addTransferListener(TransferListener listener) {
		if (listener!=null) tlisteners.add(listener);
	}
	
	public void removeTransferListener(TransferListener listener) {
		if (listener!=null) tlisteners.remove(listener);
	}
	
	public List getTransferListeners() {
		return tlisteners;
	}
	
	public void addSplitListener(SplitListener listener) {
		if (listener!=null) slisteners.add(listener);
	}
	
	public void removeSplitListener(SplitListener listener) {
		if (listener!=null) slisteners.remove(listener);
	}
	
	public List getSplitListeners() {
		return slisteners;
	}
	
	public void addCompressListener(CompressListener listener) {
		if (listener!=null) clisteners.add(listener);
	}
	
	public void removeCompressListener(CompressListener listener) {
		if (listener!=null) clisteners.remove(listener);
	}
	
	public List getCompressListeners() {
		return clisteners;
	}
	
	public void addFilterListener(FilterListener listener) {
		if (listener!=null) flisteners.add(listener);
	}
	
	public void removeFilterListener(FilterListener listener) {
		if (listener!=null) flisteners.remove(listener);
	}
	
	public List getFilterListeners() {
		return flisteners;
	}
	
	public void addProtocolListener(ProtocolListener listener) {
		if (listener!=null) plisteners.add(listener);
	}
	
	public void removeProtocolListener(ProtocolListener listener) {
		if (listener!=null) plisteners.remove(listener);
	}
	
	public List getProtocolListeners() {
		return plisteners;
	}
	
	public void addChecksumListener(ChecksumListener listener) {
		if (listener!=null) cslisteners.add(listener);
	}
	
	public void removeChecksumListener(ChecksumListener listener) {
		if (listener!=null) cslisteners.remove(listener);
	}
	
	public List getChecksumListeners() {
		return cslisteners;
	}
	
	public List getSource() {
		return source;
	}

	public String getTmpDir() {
		return tmpDir;
	}

	public List getTarget() {
		return target;
	}

	public void setSource(List src) {
		source =src;
	}
	
	public void setMaxSize(long size) {
		maxsize =size;
	}
	
	public long getMaxSize() {
		return maxsize;
	}
	
	public void setFullMaxSize(long size) {
		fullmaxsize =size;
	}
	
	public long getFullMaxSize() {
		return fullmaxsize;
	}
	
	public void setMinSize(long size) {
		minsize =size;
	}
	
	public long getMinSize() {
		return minsize;
	}
	
	public void setMaxFiles(long amount) {
		maxfiles =amount;
	}
	
	public long getMaxFiles() {
		return maxfiles;
	}
	
	public void setZipMaxSize(long size) {
		zipmaxsize =size;
	}
	
	public long getZipMaxSize() {
		return zipmaxsize;
	}

	public void setPolicy(String pol) {
		policy =pol;
	}

	public String getPolicy() {
		return policy;
	}
	
	public void setHidden(String hidden) {
		this.hidden =hidden;
	}
	
	public String getHidden() {
		return hidden;
	}
	
	public void setZipOnFly(String zip) {
		ziponfly =zip;
	}
	
	/**
	 * Reads "ziponfly" from rawconf again on every call and replaces the stored field, so a value
	 * from setZipOnFly does not survive a call to this getter.
	 */
	public String getZipOnFly() {
		ziponfly =rawconf.getProperty("ziponfly");
		return ziponfly;
	}
	
	public void setMaxDepth(long depth) {
		maxdepth =depth;
	}
	
	public long getMaxDepth() {
		return maxdepth;
	}
	
	public void setTimeOut(long timeout) {
		this.timeout =timeout;
	}
	
	public long getTimeOut() {
		return timeout;
	}
	
	public int getRetry() {
		return retrycount;
	}
	
	public void setRetry(int c) {
		retrycount =c;
	}
	
	public int getRetryDelay() {
		return retrydelay;
	}
	
	public void setRetryDelay(int delay) {
		retrydelay =delay;
	}
	
	public void setWhiteList(String string) {
		whitelist =string;
	}
	
	public String getWhiteList() {
		return whitelist;
	}
	
	public void setBlackList(String string) {
		blacklist =string;
	}
	
	public String getBlackList() {
		return blacklist;
	}
	
	public void setZipIgnoreList(String string) {
		zipignorelist =string;
	}
	
	public String getZipIgnoreList() {
		return zipignorelist;
	}
	
	public void setZipFolder(String string) {
		zipfolder =string;
	}
	
	public String getZipFolder() {
		return zipfolder;
	}
	
	public void setTemplate(String string) {
		template =string;
	}
	
	/**
	 * Reads "template" from rawconf again on every call, replacing any value set through
	 * setTemplate.
	 */
	public String getTemplate() {
		template =rawconf.getProperty("template");
		return template;
	}
	
	public void setTemplateScope(String string) {
		templateScope =string;
	}
	
	/**
	 * Reads "templatescope" from rawconf on every call, replacing any value set through
	 * setTemplateScope.
	 */
	public String getTemplateScope() {
		templateScope =rawconf.getProperty("templatescope");
		return templateScope;
	}
	
	public void setOverwrite(String string) {
		overwrite =string;
	}
	
	public String getOverwrite() {
		return overwrite;
	}
	
	public void setResume(String string) {
		resume =string;
	}
	
	/**
	 * Reads "resume" from rawconf on every call, replacing any value set through setResume.
	 */
	public String getResume() {
		resume =rawconf.getProperty("resume");
		return resume;
	}
	
	public long getResumeOffset() {
		return resumeOffset;
	}
	
	protected void setResumeOffset(long offset) {
		resumeOffset =offset;
	}
	
	public void setAuthentication(String authmode) {
		authentication =authmode;
	}
	
	public String getAuthentication() {
		return authentication;
	}
	
	public void setTmpDir(String string) {
		tmpDir =string;
	}
	
	public void setTarget(List tar) {
		target =tar;
	}

	/**
	 * The section argument is not used, so every section gets the same map.
	 */
	public HashMap getParameters(String section) {
		return parameters;
	}
	
	public void setParameters(HashMap map) {
		parameters =map;
	}
	
	public void setMetaProperties(HashMap props) {
		metaProperties =props;
	}
	
	public HashMap getMetaProperties() {
		return metaProperties;
	}
	
	public String getMetaScope() {
		return metaScope;
	}
	
	public void setMetaScope(String scope) {
		metaScope =scope;
	}
	
	public String getEncoding() {
		return encoding;
	}
	
	public String getParamFile() {
		return paramFile;
	}
	
	public void setEncoding(String string) {
		encoding =string;
	}
	
	public void setParamFile(String string) {
		paramFile =string;
	}
	
	public long getChunkSize() {
		return chunksize;
	}
	
	public void setChunkSize(long l) {
		chunksize =l;
	}
	
	public String getRootDir() {
		return rootdir;
	}
	
	public void setRootDir(String rootdir) {
		this.rootdir =rootdir;
	}
	
	/**
	 * Tries the "password" property first and falls back to the resource. Each is passed through
	 * decodeBase64 and the result through decodePBE, and the value replaces whatever setPassword
	 * stored.
	 */
	public String getPassword() {
		password =rawconf.decodeBase64(rawconf.getProperty("password"));
		if (password==null) password =rawconf.decodeBase64(rawconf.getResource("password"));
		if (password!=null) password =rawconf.decodePBE(password);
		return password;
	}
	
	public void setPassword(String password) {
		this.password =password;
	}

	/**
	 * Looks up the username the same way as getPassword, so a value stored through setUsername is
	 * replaced on each call.
	 */
	public String getUsername() {
		username =rawconf.decodeBase64(rawconf.getProperty("username"));
		if (username==null) username =rawconf.decodeBase64(rawconf.getResource("username"));
		if (username!=null) username =rawconf.decodePBE(username);
		return username;
	}

	public void setUsername(String username) {
		this.username =username;
	}

	public URL getServerUrl() {
		return serverurl;
	}

	public void setServerUrl(URL url) {
		serverurl =url;
	}

	public String getPreProcessingFilterImpl() {
		return preprocessingfilterimpl;
	}

	public void setPreProcessingFilterImpl(String filterimpl) {
		preprocessingfilterimpl =filterimpl;
	}

	public TransferFilter getPreProcessingFilter() {
		return preprocessingfilter;
	}

	public void setPreProcessingFilter(TransferFilter filter) {
		preprocessingfilter =filter;
	}
	
	public TransferFilter getFilter() {
		return getFilter("");
	}
	
	public TransferFilter getFilter(String id) {
		return (TransferFilter)filter.get(id);
	}	
	
	public void setFilter(TransferFilter filter) {
		setFilter(filter,"");
	}
	
	/**
	 * Stores under the given id. A null id or null filter is ignored, and an existing entry under
	 * the id is replaced.
	 */
	public void setFilter(TransferFilter filter,String id) {
		if (id!=null&&filter !=null) this.filter.put(id,filter);
	}
	
	public String getFilterImpl() {
		return getFilterImpl("");
	}
	
	public String getFilterImpl(String id) {
		return (String)filterimpl.get(id);
	}	
	
	public void setFilterImpl(String filterimpl) {
		setFilterImpl(filterimpl,"");
	}
	
	public void setFilterImpl(String filterimpl,String id) {
		if (id!=null&&filterimpl !=null) this.filterimpl.put(id,filterimpl);
	}

	public List getFilterIDs() {
		return filterIDs;
	}

	/**
	 * init removes failed ids from this list, so the caller's list is changed.
	 */
	public void setFilterIDs(List ids) {
		this.filterIDs =ids;
	}

	public String getFilterChain() {
		return filterchain;
	}

	public void setFilterChain(String chain) {
		filterchain =chain;
	}

	public Conf getRawConf() {
		return rawconf;
	}

	public void setRawConf(Conf rawconf) {
		this.rawconf =rawconf;
	}

	/**
	 * Null until init has run.
	 */
	public TransferFileFilter getTransferFileFilter() {
		return tff;
	}

	public Object getExt() {
		return ext;
	}

	public void setExt(Object ext) {
		this.ext =ext;
	}

	public void setParentContainer(Container frame) {
		this.parentContainer =frame;
	}
	
	public Container getParentContainer() {
		return parentContainer;
	}

	public boolean isThreaded() {
		return threaded;
	}

	public void setThreaded(boolean threaded) {
		this.threaded =threaded;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setStatus(int status) {
		this.status =status;
	}

	/**
	 * Returns -1 both for null and for text that does not parse, the same value the limit fields
	 * use for unset.
	 */
	public long getLong(String str) {
		long l =-1;
		if (str!=null) {
			try {
				l =Long.parseLong(str);
			}catch (NumberFormatException e) {
				log.debug("Cannot parse " +str,e);
			}
		}
		return l;
	}
	
	
	
}
