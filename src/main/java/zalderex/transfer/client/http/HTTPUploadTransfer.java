/*
 * Uploads local files and directories to an HTTP server, either on a new thread or on the caller's
 * thread. init takes the upload URL from the first target, begin sets up proxy and WWW
 * authentication and starts run. run gathers the allowed files, applies the preprocessing filter
 * and an optional pre-upload check, then walks each source and passes the work from process to
 * processFile to splitAndTransfer or transferAndRetry, and on to transfer. transfer picks the
 * upload name, can query the server by HEAD to resume or to avoid name clashes, then sends a
 * multipart POST, a PUT or nothing. Fields such as cancelled, zip, processed, fout, pfin,
 * sfullfilename, rfilename and uploadedfiles carry state between these calls.
 */
package zalderex.transfer.client.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.SplitListener;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HTTPUploadTransfer extends HTTPTransfer implements Runnable {

	/*-----------------------------------------------
	 HTTPUploadTransfer
	------------------------------------------------*/
	private static final Log log = LogFactory.getLog(HTTPUploadTransfer.class);
	
	/**
	 * Keys read from the custom parameter map, most of them switched on by the value "true", while
	 * the CHUNK* keys also name the metadata entries sent with each chunk.
	 */
	public static String RELATIVEFILENAME="relativefilename";
	public static String NOTIFYRELATIVEFILENAME="notifyrelativefilename";
	public static String FULLFILENAME="fullfilename";
	public static String SELECTEDFULLFILENAME="selectedfullfilename";
	public static String FILETIMESTAMP="filetimestamp";
	public static String EMPTYDIRECTORY="emptydirectory";
	public static String CHUNKID="chunkid";
	public static String CHUNKAMOUNT="chunkamount";
	public static String CHUNKBASE="chunkbase";
	public static String CHUNKBASESIZE="chunkbasesize";
	public static String CHUNKONFLY="chunkonfly";
	public static String CHUNKONFLYOFFSET="chunkonflyoffset";
	public static String CHUNKONFLYSIZE="chunkonflysize";
	public static String CHUNKEXTENSION="chunkextension";
	public static String ALTCHUNKBASE="altchunkbase";
	public static String CHUNKACTION="chunkaction";
	public static String HTTPMETHOD="httpmethod";
	public static String ACCOUNT="account";
	public static String RETRYERRORHEADER="retryonerrorheader";
	public static String HEADEXTRAPARAMETERS="headextraparameters";
	public static String DELETEAFTERUPLOAD="deleteafterupload";
	public static String DYNAMICAUTH="dynamicauth";
	public static String MKCOL="mkcol";
	
	/**
	 * Set by cancel() and checked by the loops in run, preUploadCheck and transferAndRetry, so a
	 * cancel stops at the next file or retry.
	 */
	protected boolean cancelled = false;
	/**
	 * Part source and multipart file part of the POST in progress; cancel() closes param.
	 */
	protected CustomFilePartSource source = null;
	protected CustomFilePart param = null;
	/**
	 * fout writes the current chunk file in splitAndTransfer and pfin feeds a PUT body; both are
	 * closed by cancel() if still open.
	 */
	protected FileOutputStream fout = null;
	protected FileInputStream pfin = null;
	/**
	 * Set from the first target in init; transfer replaces it with a DEPRECATEDURL parameter that
	 * starts with "http", and the new value stays for later files.
	 */
	protected String uploadurl = null;
	/**
	 * Absolute path of the file as selected, before filters or zipping; set in process and cleared
	 * when that file is done.
	 */
	protected String sfullfilename=null;
	/**
	 * Relative name computed in transfer when the RELATIVEFILENAME parameter is "true"; reported
	 * instead of the file when NOTIFYRELATIVEFILENAME asks for it.
	 */
	protected String rfilename=null;
	/**
	 * Files reported through transferDone; a new list is created at the start of each run.
	 */
	protected ArrayList uploadedfiles=null;
	/**
	 * Temporary archive made by compress; deleteTmpZip removes it and resets the field.
	 */
	protected File zip=null;
	/**
	 * Output of the last filter for the current file; when non-null at the end of run,
	 * cleanFilter() is called.
	 */
	protected File processed=null;
	/**
	 * Value of progress.bar.upload.option; "chunkratio" sends files through the split path even
	 * when they fit in one chunk.
	 */
	protected String chunkratioStr = null;


	public HTTPUploadTransfer(){
		cancelled = false;
		source = null;
		param = null;
		uploadurl = null;		
	}
	
	/*-----------------------------------------------
	 init
	------------------------------------------------*/
	public void init() throws ClientException {
		// The superclass init runs first, before the configuration and the target list are read
		// here.
		super.init();
		
		// Status goes 0 before work starts, 1 while run executes and 2 when run ends.
		setStatus(0);
		
		chunkratioStr = getRawConf().getResource("progress.bar.upload.option");
		
		// Only the first target is used; a missing or empty list fails init with a
		// ClientException.
		List target = getTarget();
		if (target != null && target.size() > 0){
			uploadurl = (String)target.get(0);
		}else{
			throw new ClientException("HTTP upload url is missing");
		}
	}

	/*-----------------------------------------------
	 begin
	------------------------------------------------*/
	public void begin() {
		setStatus(0);
		
		
		// m stays null unless DYNAMICAUTH is "true", in which case the custom parameter map is
		// handed to both authentication setups.
		HashMap m = null;
		String dynauth = (String)getCustomParameters().get(DYNAMICAUTH);
		if (dynauth != null && dynauth.equalsIgnoreCase("true")){
			m=getCustomParameters();
		}
		
		
		setProxyAuthentication(m);
		setWWWAuthentication(m);
		
		// With threading, begin returns at once and run works on a thread named HTTPUPLOAD;
		// without it, begin returns only after the whole upload.
		if (isThreaded()){
			Thread t = new Thread(this,"HTTPUPLOAD");
			t.start();	
		}else{
			log.info("Not threaded");
			run();
		}
	}

	/*-----------------------------------------------
	 run
	------------------------------------------------*/
	public void run(){
		setStatus(1);
		
		// Reset so that a cancel from an earlier run does not stop this one.
		cancelled = false;
		Iterator it = null;
		
		uploadedfiles = new ArrayList();
		ArrayList files =  null;
		try{
			// If the file requirements fail, listeners get transferFailed, files stays null so
			// nothing is uploaded, and the status still reaches 2.
			files = getAllowedSourceFiles();
	            
	            it = getTransferListeners().iterator();
	    		while (it.hasNext()){
	    			TransferListener lst = (TransferListener)it.next();
	    			lst.transferTriggered(files,1);
	    		}	
		}catch(ClientException ce){
			log.debug(ce);
			it = getTransferListeners().iterator();
    		while (it.hasNext()){
    			TransferListener lst = (TransferListener)it.next();
    			lst.transferFailed(ce);
    		}	
    		log.info("Upload failed - Files requirements");

		}
		
		
		// Skips the upload when cancel() was called after the flag was reset at the top of run.
		if (!cancelled){
		
			// With no files, no listener receives transferDone.
			if (files != null && files.size() > 0){
				/* upload */
				zip = null;
				processed = null;
				pfin = null;
							
				try{
					
					
					/* pre process */
					List newfilenames = (List)executeFilter(getSource(),"preprocessing");
					// The preprocessing filter may return a list of path strings that replaces the
					// source list in place; null keeps the list unchanged.
					if (newfilenames != null){
						getSource().clear();
						getSource().addAll(newfilenames);
					}
					
					/* upload pre-check */
					if(isPerformPrecheckSet()){
						// A failed check notifies listeners and calls cancel(), so the upload loop
						// below does not start; transferDone is still sent with the empty list.
						try{
						   preUploadCheck();
						}
						catch(ClientException ce){
							log.debug(ce);
							it = getTransferListeners().iterator();
							while (it.hasNext()){
							    TransferListener lst = (TransferListener)it.next();
								lst.transferFailed(ce);
								}	
							cancel();
							log.info("Upload failed - Failed ECS Pre-Check");
						}
					}
					
					/* upload */
					it = getSource().iterator();
					while(it.hasNext() && !cancelled){
						File current = new File((String)it.next());
						// The root is the absolute path minus the name, keeping the trailing
						// separator, e.g. /data/in/report.txt gives /data/in/; getRelativeFilename
						// strips it later.
						String rootdir = current.getAbsolutePath().substring(0,
								(current.getAbsolutePath().length()-current.getName().length()));
						
						setRootDir(rootdir);
						
						// A directory is handed whole to process when getZipFolder is "true",
						// otherwise its files are walked down to getMaxDepth.
						if (current.isDirectory()){
							
							if(getZipFolder()!=null && getZipFolder().equalsIgnoreCase("true")){
								process(current);
							}else
								recurseProcess(current, 0, getMaxDepth());
						}else
							process(current);
					}
					
					// Reached only when no ClientException escaped, including when cancel stopped
					// the loop early.
					it = getTransferListeners().iterator();
		    		while (it.hasNext()){
		    			TransferListener lst = (TransferListener)it.next();
		    			lst.transferDone(uploadedfiles);
		    		}

				}catch(ClientException ce){
					// Failures after a cancel are not reported, since cancel() has already sent
					// transferCancelled.
					if (!cancelled){
						it = getTransferListeners().iterator();
			    		while (it.hasNext()){
			    			TransferListener lst = (TransferListener)it.next();
							if (ce instanceof ClientException){
								lst.transferFailed(ce);
							}else{
								lst.transferFailed(new ClientException(ce));
							}
			    		}	
			    		log.info("Upload failed");
		    		}
				}finally{
					// The temporary zip goes first, filter output is cleaned only when a filter
					// produced one, and the preprocessing filter is always cleaned.
					deleteTmpZip();
					if (processed != null){
						cleanFilter();
					}
					cleanFilter("preprocessing");
				}
			}
		
		}
		
		// Set whether the upload succeeded, failed or was cancelled.
		setStatus(2);
	}
	
	/**
	 * Pre-Upload check to ECS api to check if there is access and if files already exist
	 * @throws ClientException
	 */
	
	private void preUploadCheck() throws ClientException
    {	 
		// Builds the list of paths to check, then posts it and turns an unsuccessful answer into a
		// ClientException that run reports.
		log.debug("Performing pre upload check");
	    Iterator it = getSource().iterator();
	    ArrayList paths = new ArrayList();
	    // Overwritten for each source, so the parent path of the last source is the prefix
	    // stripped from every listed path.
	    String requestPrefixPath = null;
	    
		while(it.hasNext() && !cancelled){
			
			File current = new File((String)it.next());
			// A directory is listed itself and then with its contents; a plain file reaches
			// recurseAddPaths, where listFiles gives null and the non-directory branch adds it.
			if (current.isDirectory()){
			  log.info("Adding directory :"+current.getPath());
			  paths.add(current);
			}
			//strip the last directory or file name from request path
			//for dropdir path
			requestPrefixPath = current.getAbsolutePath().substring(0,
					(current.getAbsolutePath().length()-current.getName().length()));
		
			recurseAddPaths(current, paths, 0, getMaxDepth());
		}
		
		//send request to perform the pre-check
		StringBuffer message = new StringBuffer();
		CheckResponse response;
		
		response = sendCheckData(paths, requestPrefixPath);
		
		//check response and throw exception if erroneous
		if(!response.isSuccess()){ 
			String errorMessage = getFailedFiles(response, paths, requestPrefixPath);
			throw new ClientException("Error Uploading:\n\n" + errorMessage);
		}
		
    }
	
	
	/**
	 * Builds one "Already Exists :" line per result equal to "-1"; other result values add
	 * nothing, so the message can be empty.
	 */
	private String getFailedFiles(CheckResponse response, ArrayList paths, String dropDir){
		StringBuffer message = new StringBuffer();
		String[] results = response.getResults();
		
		// results[i] belongs to paths.get(i). "-1" marks a path that already exists on the server.
		// A failure without per-file entries (results null) lists no file.
		for(int i=0;results != null && i < results.length; i++){
			String value = results[i];
			// file already exists
			if(value.equals("-1")){ 
				String path = ((File)paths.get(i)).getPath();
				// The prefix is cut by length, e.g. dropDir /data/ and path /data/a/b.txt give
				// a/b.txt.
				String relativePath = path.substring(dropDir.length());
				message.append("Already Exists :" + relativePath + "\n");
			}
		}
		
		return message.toString();
	}
	
	
	/**
	 * Posts a form with f0..fN-1 holding the relative paths and numFiles holding N to the
	 * preuplcheck_url property, then parses the body with the preuplcheck_response_param_delimeter
	 * property.
	 */
	private CheckResponse sendCheckData(ArrayList fileList, String dropDir) throws ClientException
    {
		CheckResponse response = null;
		
		try{

		    String url = super.getRawConf().getProperty("preuplcheck_url");
			
		    log.info("Posting preupload check to "+url);
			// Parsed so a bad URL fails as a ClientException and so host and port are at hand for
			// credentials and cookies.
			URL postURL = new URL (url);		
			PostMethod checkuplService=new PostMethod(url);
			// Asks HttpClient to send Expect: 100-continue and wait for the server before the
			// body.
			checkuplService.getParams().setBooleanParameter("http.protocol.expect-continue",true);

			
			String encoding = super.getRawConf().getProperty("encoding");
			
			if (encoding!=null && encoding.length() > 0)
				checkuplService.getParams().setContentCharset(encoding);

	        
			Iterator it = fileList.iterator();
			ArrayList parts=new ArrayList();
			int i=0;

			while (it.hasNext())
			{
				// The index in the field name is the position in fileList, which is how the
				// server's fN results map back to paths.
				String name = "f" + Integer.toString(i);
				File path = (File)it.next();
				boolean isDirectory = path.isDirectory();
				String strPath = path.getPath();
				// Only separators change, so cutting dropDir's length still works, e.g. dropDir
				// C:\data\ (8 characters) and C:\data\sub\a.txt give sub/a.txt.
				strPath = strPath.replace('\\','/');

				String relativePath = strPath.substring(dropDir.length());
				if(isDirectory){

					// Directories are marked with a trailing slash, e.g. sub/.
					relativePath = relativePath +"/";
				}
					
				String value = relativePath;
				
			
				log.info("Adding " + name + " with value " + value + " to post");
				NameValuePair filearg = new NameValuePair(name, value);
				parts.add(filearg);
				
				i++;
			}
			
			// numFiles equals the count of f entries added above.
			parts.add(new NameValuePair("numFiles",Integer.toString(i)));
			
			NameValuePair nameValuePairs[]=(NameValuePair[])parts.toArray(new NameValuePair[0]);
			
			 
			// An array of name-value pairs is sent as a form-encoded body.
			checkuplService.setRequestBody(nameValuePairs);
			
			
			String username = super.getUsername();
			String password = super.getPassword();
			// Credentials are scoped to the URL's host and port; URL.getPort gives -1 when no port
			// is written, which AuthScope treats as any port.
			if (username != null && password != null){
					client.getState().setCredentials(new AuthScope(postURL.getHost(),postURL.getPort()),
							new UsernamePasswordCredentials(username, password));
			}
			
			// Cookies come in numbered pairs: cookiename/cookievalue, then
			// cookiename1/cookievalue1 and so on, stopping at the first missing pair; with
			// cookiename and cookiename1 set but not cookiename2, two cookies are added.
			HashMap extra = getParameters(null);
			if (extra != null){
				String cIdStr = "";
				int cId = 1;
				while(true){
					String cookiename = (String)extra.get("cookiename"+cIdStr);
					String cookievalue = (String)extra.get("cookievalue"+cIdStr);
											
					if (cookiename != null && cookievalue != null){
						Cookie myCookie = new Cookie(postURL.getHost(),cookiename,cookievalue);
						cIdStr=String.valueOf(cId++);
						client.getState().addCookie(myCookie);
					}else{
						break;
					}
				}
			}
			
		
			log.info("Posted form to : " + checkuplService.getQueryString());			
			// The HTTP status is not checked here; the body is parsed whatever it is, and
			// CheckResponse rejects it unless it starts with "success".
			client.executeMethod(checkuplService);
	        
			String delimiter = super.getRawConf().getProperty("preuplcheck_response_param_delimeter");
			 
			
			response = new CheckResponse(checkuplService.getResponseBodyAsString(), delimiter);
			
		}catch(MalformedURLException e){
			log.error(e);
			throw new ClientException(e);
		}catch(IOException e){
			log.error(e);
			throw new ClientException(e);
		}
		
		log.debug(response.getResponseBody());
		System.out.println(response.getResponseBody());

		
		return response;
		
    }
	

	/**
	 * Adds files under dir to paths; a negative depth means no limit, otherwise a subdirectory is
	 * entered only while level+1 <= depth, so depth 0 keeps the walk to dir's own files.
	 */
	private void recurseAddPaths(File dir, ArrayList paths, long level,
			long depth)
	{
		File[] flist = dir.listFiles();
		if (flist != null && flist.length > 0)
		{
			for (int i = 0; i < flist.length; i++)
			{
				File cfile = flist[i];
				if (cfile.isDirectory())
				{
					if (depth > -1)
					{
						if (level + 1 <= depth)
							recurseAddPaths(cfile, paths, level + 1, depth);
					}
					else
					{
						recurseAddPaths(cfile, paths, level + 1, depth);
					}
				}
				else
				{
					paths.add(cfile);
				}
				log.info("Adding path " + cfile.getPath());
			}
		}
		else
		{
			// Reached for an empty or unlistable directory, which is listed only when
			// EMPTYDIRECTORY is "true", or for a plain file, which is always listed.
			String emptydir = (String)getCustomParameters().get(EMPTYDIRECTORY);
			//check if directory is empty
						
			if (dir.isDirectory())
			{
				if (emptydir != null && emptydir.equalsIgnoreCase("true"))
				{
					log.info("Adding EMPTY directory " + dir.getPath());
					paths.add(dir);
				}
			}
			else
			{
				// only if the path is a file directly under the root, add it
				log.info("Adding file from root " + dir.getPath());
				paths.add(dir);
			}
		}
	}
	

	/**
	 * Determines if the upload process will perform a preupload check
	 * @return true when the preuplcheck property is T or 1
	 */
	private boolean isPerformPrecheckSet()
	{
		String perform = null;
		String precheck = super.getRawConf().getProperty("preuplcheck");
		
		if (null != precheck ){
			if ((precheck.equalsIgnoreCase("T")) ||
			    (precheck.equalsIgnoreCase("1"))){
				 perform = "true";
			}
		}
		
		if ("true".equals(perform))
			return true;
		
		return false;
	}
	



	/**
	 * Parses the pre-check answer as name:value entries split by the delimiter, e.g.
	 * "success:0;totalFiles:2;f0:-1;f1:0" with ";" gives success false and results "-1","0".
	 */
	private class CheckResponse
	{
		
		/**
		 * Stays false when the body has no success entry or its value is not "1".
		 */
		private boolean success;
		private int	totalFiles;
		private String[] fileResults = null;
		private String responseBody = null;
		
		
		
		public CheckResponse(String serviceResponse, String delimiter) throws ClientException
		{
		    responseBody = serviceResponse;
			
			// String.split treats the delimiter as a regular expression.
			String[] results = serviceResponse.split(delimiter);
			
			// A body that does not start with the literal "success" is rejected before any entry
			// is read, quoting at most its first 30 characters.
			if(responseBody.startsWith("success")){
					
			}
			else{
				log.error("Invalid response from server\n\n" + responseBody);
			    throw new ClientException("Invalid Response From Server : + "
			    	 + responseBody.substring(0, Math.min(30, responseBody.length())) + "..." );		        
			}
			
			for(int i=0; i < results.length; i++)
			{
				String resStr = results[i].trim();
				// Splits at the first colon only, so a value may itself hold colons.
				int    colonPos = resStr.indexOf(":");
				String resultName = resStr.substring(0, colonPos);
				String resultValue = resStr.substring(colonPos + 1);
				
				if (resultName.equalsIgnoreCase("success"))
					if (resultValue.equals("1")) success = true;
					else success = false;

				// totalFiles must come before the first f entry, because the results array is
				// sized when that entry is met; without it the array has length 0.
				if (resultName.equalsIgnoreCase("totalFiles"))
					totalFiles = Integer.parseInt(resultValue);
				
				if (resultName.startsWith("f"))
				{
					if (fileResults == null)
					{
						fileResults = new String[totalFiles];
					}
						
					// The digits after "f" give the slot, e.g. f3 fills results[3].
					int index = Integer.parseInt(resultName.substring(1));
					fileResults[index] = resultValue;
				}
				
			}
			
		}
		
		public boolean isSuccess()
		{
			return success;
		}
		
		public int getTotalFiles()
		{
			return totalFiles;
		}
		
		public String[] getResults()
		{
			return fileResults;
		}
		
		public String getResponseBody()
		{
			return responseBody;
		}
		
	} 



	/*-----------------------------------------------
	 process
	------------------------------------------------*/	
	protected void process(File current) throws ClientException{
		
			// A file that isAllowed rejects is skipped without notifying anyone.
			if (!isAllowed(current))
				return;
			
			// Kept for SELECTEDFULLFILENAME, which can report this path instead of the name
			// finally sent.
			sfullfilename=current.getAbsolutePath();
			
			List filters = getFilterIDs();
			// In "series" mode each filter's output is the next filter's input and processed keeps
			// the last output for cleanup in run; otherwise each output is uploaded and cleaned at
			// once. A null filter result uploads the incoming file, at most once: filters A
			// returning a file and B returning null upload A's file and the original.
			if (filters != null && filters.size() > 0){
				String chain = getFilterChain();
				boolean incomingProcessed = false;
				
				//filter chain
				Iterator it = filters.iterator();
				while(it.hasNext()){
					String fid = (String)it.next();
					
					processed = (File)executeFilter(current,fid);
						
						/* upload processed file */		
						if (processed != null){
							processFile(processed);
							if (chain != null && chain.equalsIgnoreCase("series")){
								current = processed;
							}else{
								cleanFilter(fid);
								processed = null;
							}
						}else{
							/* upload source file */
							if (!incomingProcessed){
								processFile(current);
								incomingProcessed = true;
							}
						}
					}
			
			}else{
				//no filter chain defined
				processFile(current);
			}
			
			// Reached only when no exception was thrown while uploading, and only when Conf.SAFE
			// is false and DELETEAFTERUPLOAD is "true".
			if (!Conf.SAFE){
				String deleteStr = (String)getCustomParameters().get(DELETEAFTERUPLOAD);
				if (deleteStr != null && deleteStr.equalsIgnoreCase("true")){
					current.delete();
				}
			}
			
			// Cleared so that the next file does not see this file's names.
			rfilename=null;
			sfullfilename=null;
	}
	

	/*-----------------------------------------------
	 processFile
	------------------------------------------------*/		
	protected void processFile(File current) throws ClientException{	
		/* zip file */
		if (getZipOnFly() != null && !getZipOnFly().equalsIgnoreCase("false")){
			// Zipping runs unless the option is absent or "false"; if compress returns null the
			// file goes unzipped, and a zip over the size limit is deleted and the file is skipped
			// without error.
			zip = compress(current,getZipOnFly());
			if (zip != null){
				if (checkZipMaxSize(zip)){
					current = zip;
				}else{
					deleteTmpZip();
					return;
				}
			}
		}
		
		// More than one chunk, or the "chunkratio" option, goes through the split path; otherwise
		// the file is sent in one transfer.
		long chunks = getChunks(current);
		//split and upload
		if(chunks > 1 || (chunkratioStr != null && chunkratioStr.equalsIgnoreCase("chunkratio")) ){
			splitAndTransfer(current);
		}else{
			/* upload */
			transferAndRetry(current,null);		
		}
		
		//remove zip if required
		deleteTmpZip();
	}
	
	/**
	 * Nulling the field means the call from processFile and the one in run's finally delete the
	 * archive only once.
	 */
	private void deleteTmpZip(){
		if (zip != null){
			log.debug("Deleting : "+zip.getAbsolutePath());
			zip.delete();
			zip=null;
		}
		
	}
	
	
	/*-----------------------------------------------
	 recurseProcess
	------------------------------------------------*/		
	protected void recurseProcess(File dir, long level, long depth) throws ClientException{

		// Uses the same depth rule as recurseAddPaths; each file goes through process, and an
		// empty or unlistable directory is processed itself when EMPTYDIRECTORY is "true".
		File[] flist = dir.listFiles();
		
		if (flist != null && flist.length>0){
			
			for (int i=0; i<flist.length;i++){
				File cfile = flist[i];
				if (cfile.isDirectory()){

					if (depth > -1){
						if ((level + 1) <= depth){
							recurseProcess(cfile, level+1, depth);
							}						
					}else{					

						recurseProcess(cfile, level+1, depth);
					}
				}else{
					process(cfile);
				}
			}
		}else{
			String emptydir = (String)getCustomParameters().get(EMPTYDIRECTORY);
			/* check if directory is empty */
			if (emptydir != null && emptydir.equalsIgnoreCase("true")){
				process(dir);
			}
		}
	}
	
	/*-----------------------------------------------
	 splitAndTransfer
	------------------------------------------------*/	
	protected void splitAndTransfer(File currentfile) throws ClientException{
		Iterator it = null;
		long length = currentfile.length();
		FileInputStream fin = null;
		File tmpFile = null;
		long chunksize = getChunkSize();
		boolean chunkonfly = false;
		long onflyoffset = 0;
		// Any value of chunkmode switches to on-the-fly mode: no chunk files are written and the
		// whole file is sent with an offset and size per chunk; "onflyrange" also drops the id,
		// amount and base entries.
		String chunkmode = super.getRawConf().getProperty("chunkmode");
		if(chunkmode != null){
			chunkonfly = true;
		}
		
		try{
			// The size limit is checked before any split; a file within chunksize is split only
			// when the "chunkratio" option is set.
			if (getMaxSize() > 0 && length > getMaxSize()){
				throw new ClientException("max size exceeded",currentfile.getAbsolutePath());
			}else if (chunksize > 0  && (length > chunksize || (chunkratioStr != null && chunkratioStr.equalsIgnoreCase("chunkratio")))){

				long chunks = getChunks(currentfile);
				long lastchunksize = getLastChunkSize(currentfile);
				int chunkid=0;
				String filename = currentfile.getName();
				String altFilename = null;
				long filesize = currentfile.length();
				
				it = getSplitListeners().iterator();
	    		while (it.hasNext()){
	    			SplitListener lst = (SplitListener)it.next();
	    			// Split listeners are told chunkid with chunksize for every chunk but the
	    			// last, which gets lastchunksize.
	    			lst.splitTriggered(currentfile,length,chunksize,chunks,filename);
	    		}
	    		
	    		log.info("Split triggered");
	    		
				byte[] buffer = new byte[BUFFERSIZE];
				// In temp-file mode one stream is read in order across all chunks, so each chunk
				// starts where the previous one stopped.
				if(!chunkonfly){
					fin = new FileInputStream(currentfile);
				}
				
				while (chunkid < chunks){
					// Chunk ids are 1-based and incremented before use.
					chunkid++;
					if (chunkonfly){
						// Stops early once the offset reaches the file size, for instance after
						// the server moved the offset ahead.
						if(onflyoffset >= filesize)
							break;
					}
					
					it = getSplitListeners().iterator();
		    		while (it.hasNext()){
		    			SplitListener lst = (SplitListener)it.next();
		    			if (chunkid < chunks)
		    				lst.splitStarted(chunkid,chunksize);
		    			else
		    				lst.splitStarted(chunkid,lastchunksize);
		    		}
					
					log.info("Split started "+chunkid+"/"+chunks);
					
					/*split */
					if (!chunkonfly){
						
						// The chunk extension is the CHUNKEXTENSION pattern formatted with the id,
						// e.g. "part{0}" gives part3; by default chunk 3 of report.bin becomes
						// report.bin.3, in the temp folder or next to the file.
						String chunkext = (String)getCustomParameters().get(CHUNKEXTENSION);
						if (chunkext != null){
							chunkext = MessageFormat.format(chunkext, String.valueOf(chunkid));
						}else{
							chunkext = String.valueOf(chunkid);
						}
						
						String tmpfolder = getTmpFolder();
						if (tmpfolder != null){
							tmpFile = new File(tmpfolder+"/"+currentfile.getName()+"."+chunkext);
						}else{
							tmpFile = new File(currentfile.getAbsolutePath()+"."+chunkext);
						}				
						fout = new FileOutputStream(tmpFile);		
						int read = 0;
						long offset = 0;
						// offset counts bytes already written and the last read is trimmed to what
						// is left; with chunksize 10 and a 4-byte buffer the reads are 4, 4, 2,
						// then a 0-length read ends the loop; end of file also ends it.
						while( offset < chunksize ){
							offset += read;
							if ((offset + buffer.length) > chunksize){
								read = fin.read(buffer,0,(int)(chunksize - offset));
							}else{
								read = fin.read(buffer);
							}
							if (read > 0) {
								fout.write(buffer, 0, read);
								
								it = getSplitListeners().iterator();
					    		while (it.hasNext()){
					    			SplitListener lst = (SplitListener)it.next();
					    			lst.dataSplit(read);
					    		}
							} else {
								break;
							}
		
						}
						// Closed and nulled before the upload, so cancel() and the finally block
						// do not close it again.
						fout.close();
						fout = null;
					}
					else{

						// The last on-the-fly chunk shrinks to what is left, e.g. length 25,
						// offset 20 and chunksize 10 give 5.
						if (onflyoffset + chunksize > length)
							chunksize = length - onflyoffset;
						
						it = getSplitListeners().iterator();
			    		while (it.hasNext()){
			    			SplitListener lst = (SplitListener)it.next();
			    			lst.dataSplit(chunksize);
			    		}
					}	
					
					it = getSplitListeners().iterator();
		    		while (it.hasNext()){
		    			SplitListener lst = (SplitListener)it.next();
		    			lst.splitCompleted(chunkid);
		    		}
		    		
		    		log.info("Split completed "+chunkid+"/"+chunks);	
		    		
		    		/* upload */
					HashMap meta = new HashMap();
					meta.put(CHUNKID, String.valueOf(chunkid));
					meta.put(CHUNKAMOUNT, String.valueOf(chunks));
					meta.put(CHUNKBASE, filename);
					meta.put(CHUNKBASESIZE, String.valueOf(filesize));
					
					if (chunkonfly){
						// onflyrange chunks keep only base size, offset and size, plus any
						// alternative name chosen for an earlier chunk.
						if (chunkmode.equalsIgnoreCase("onflyrange")){
							meta.remove(CHUNKID);
							meta.remove(CHUNKAMOUNT);
							meta.remove(CHUNKBASE);
							if (altFilename != null)
								meta.put(ALTCHUNKBASE, altFilename);
						}
						meta.put(CHUNKONFLY, chunkmode);
						meta.put(CHUNKONFLYOFFSET, String.valueOf(onflyoffset));
						meta.put(CHUNKONFLYSIZE, String.valueOf(chunksize));
						
						
						// transfer may write back into meta: CHUNKACTION "stop", a new
						// ALTCHUNKBASE, or the server's offset in CHUNKONFLYOFFSET.
						transferAndRetry(currentfile,meta);
						
						String chunkAction = (String)meta.get(CHUNKACTION);
						if (chunkAction != null && chunkAction.equalsIgnoreCase("stop"))
							break;
						
						altFilename = (String)meta.get(ALTCHUNKBASE);
						long updatedonflyoffset = getLong((String)meta.get(CHUNKONFLYOFFSET));
						
						// server reported a different offset: realign chunk counter on it
						if (updatedonflyoffset != onflyoffset){
							// With chunksize 10 and a server offset of 25, the remainder is 5,
							// chunkid becomes 2 and the next pass sends chunk 3 from byte 25.
							long lchunksize = updatedonflyoffset % chunksize;
							chunkid = (int)((updatedonflyoffset - lchunksize)/chunksize);
							onflyoffset = updatedonflyoffset;
						}else{
							onflyoffset += chunksize;
						}
						
					}else{
						// The chunk file is deleted after its upload and the field nulled so the
						// finally block does not delete it again.
						transferAndRetry(tmpFile,meta);
						tmpFile.delete();
						tmpFile = null;
					}					
				}
				if (!chunkonfly){
					fin.close();
					fin=null;
				}
				
			}else{
				// A file that fits in one chunk without the "chunkratio" option is sent whole.
				transferAndRetry(currentfile,null);
			}
		}catch(Exception e){
			// Every exception leaves as a ClientException; the finally block closes both streams
			// and removes any leftover chunk file.
			log.error(e);
			if (e instanceof ClientException)
				throw (ClientException)e;
			else
				throw new ClientException(e);
		}finally{
			try{
				if (fin != null)
					fin.close();
			}catch(IOException e){
				log.error(e);
			}
			try{
				if (fout != null)
					fout.close();
			}catch(IOException e){
				log.error(e);
			}
			if (tmpFile != null)
				tmpFile.delete();
		}
	}


	
	/*-----------------------------------------------
	 transferAndRetry
	------------------------------------------------*/	
	protected void transferAndRetry(File current, HashMap meta) throws ClientException{
		// Allows getRetry()+1 attempts; with retry 2 the third failure makes attempt 3, which
		// exceeds 2, so the exception is rethrown. A cancel also ends retrying.
		if (getRetry() > 0){
			
			int attempt=0;
			boolean transferred = false;
			while (!transferred && attempt <= getRetry()){
				try{
					transfer(current,meta);
					transferred = true;
				}catch(ClientException ce){
					attempt++;
					if (!cancelled && attempt <= getRetry()){
						log.info("Attempt "+attempt+"/"+getRetry());
						
						String errorHeader = (String)getCustomParameters().get(ERRORHEADER);
						String retryOnErrorHeader = (String)getCustomParameters().get(RETRYERRORHEADER);
						// With an error header configured and RETRYERRORHEADER set to "false", the
						// first failure is rethrown without retrying.
						if (errorHeader != null && retryOnErrorHeader != null && retryOnErrorHeader.equalsIgnoreCase("false")){
							throw ce;
						}
								
						try{
							// The retry delay is given in seconds.
							if (getRetryDelay() > 0)
								Thread.sleep(getRetryDelay()*1000);
						}catch(InterruptedException e){
							log.error(e);
						}	
					}else{
						throw ce;
					}
				}
			}
		}else{
			transfer(current,meta);
		}
	}
	
	/*-----------------------------------------------
	 transfer
	------------------------------------------------*/	
	protected void transfer(File currentfile, HashMap meta) throws ClientException{		
		URL url = null;
		try{
			
			//update the url using per-url parameter
			String serverUrlStr = (String)getCustomParameters().get(DEPRECATEDURL);
			// Only values that start with "http" replace the URL.
			if (serverUrlStr != null && serverUrlStr.startsWith("http")){
				uploadurl = serverUrlStr;
			}
			
			url = new URL(uploadurl);
		}catch(MalformedURLException e){
			log.error(e);
			throw new ClientException(e);
		}
		
		Iterator it = null;
		
		// transferStarted goes only to regular files, with the file length or, for on-the-fly
		// chunks, the chunk size from meta.
		it = getTransferListeners().iterator();
		while (it.hasNext()){
			TransferListener lst = (TransferListener)it.next();
			if (currentfile.isFile()){
				long s = currentfile.length();
				if (meta != null && meta.get(CHUNKONFLY) != null){
					s = getLong((String)meta.get(CHUNKONFLYSIZE));
				}	
				lst.transferStarted(currentfile, s);
			}
		}
		
		// Authentication is done before any HEAD, PUT or POST below.
		super.authenticate();
		
		
		String originalfilename = currentfile.getName();
		// The template renames with attempt 0 here; later attempts are used only for name clashes.
		if (getTemplate() != null){
			originalfilename = rename(originalfilename,getTemplate(),0);
		}
		
	
		// Chunk files already carry their extension in their own name; for non-range on-the-fly
		// chunks the whole file is sent, so the extension is appended here, e.g. report.bin.3.
		String uploadname = originalfilename;
		String chunkonyfly = null;
		if (meta != null && (chunkonyfly = (String)meta.get(CHUNKONFLY)) != null){
			if (!chunkonyfly.equalsIgnoreCase("onflyrange")){
				String base = (String)meta.get(CHUNKBASE);
				if (base != null && getTemplate() != null){
					// When a template is set, the chunk base becomes the renamed name.
					meta.put(CHUNKBASE,uploadname);
				}
				
				String chunkext = (String)getCustomParameters().get(CHUNKEXTENSION);
				if (chunkext != null){
					chunkext = MessageFormat.format(chunkext, (String)meta.get(CHUNKID));
				}else{
					chunkext = (String)meta.get(CHUNKID);
				}
				uploadname += "." + chunkext;
			}else{
				String base = (String)meta.get(ALTCHUNKBASE);
				// For onflyrange, a name chosen for an earlier chunk is reused only when both
				// overwrite and resume are set.
				if (base != null && getOverwrite() != null && getResume() != null){
					uploadname = base;
				}
			}		
		}
		
		
		/* resume */	
		long resumeoffset = -1;
		// -1 means no remote size is known; -404 marks a resume HEAD that reported no size, which
		// also skips the name-clash loop below.
		long rsize = -1;
		
		// The resume HEAD carries the upload name, the checksum type for "md5" or "crc", and
		// optionally the relative name, timestamp, account, a directory flag and all custom
		// parameters.
		if (getResume() != null && !getResume().equalsIgnoreCase("false")){
			
			String checksum = null;		
			HashMap headers = new HashMap();
			headers.put("filename",uploadname);
			
			String acc;
			
			if (getResume().equalsIgnoreCase("md5")){
				checksum = "md5";
			}else if (getResume().equalsIgnoreCase("crc")){
				checksum = "crc";
			}else if (getResume().equalsIgnoreCase("true")){
				checksum = null;
			}
			if (checksum != null)
				headers.put("checksum", checksum);
			
						
			String rf = (String)getCustomParameters().get(RELATIVEFILENAME);
			if (rf != null && rf.equalsIgnoreCase("true")){
				 headers.put(RELATIVEFILENAME, getRelativeFilename(currentfile,uploadname));
			}
			
			String fdate = (String)getCustomParameters().get(FILETIMESTAMP);
			if (fdate != null && fdate.equalsIgnoreCase("true")){
				headers.put(FILETIMESTAMP, String.valueOf(currentfile.lastModified()));
			}
			
			acc = (String)getCustomParameters().get(ACCOUNT);
			if (acc != null){
				 headers.put(ACCOUNT, acc);
			}
			
			if (currentfile.isDirectory()){
				headers.put("directory","true");
			}
						
			String headParams = (String)getCustomParameters().get(HEADEXTRAPARAMETERS);
			if (headParams != null && headParams.equalsIgnoreCase("true")){
				headers.putAll(getCustomParameters());
			}
			
			
			Map info = headInfo(uploadurl,headers, false);
			String size = (String)info.get("size");
			

			// A remote size below the local length becomes the resume offset, e.g. local 1000 and
			// remote 400 give 400; when a checksum was asked and returned, a mismatch with
			// getCRC32 or getMD5 for that offset resets it to -1, so the whole file is sent.
			if (size != null && (rsize = getLong(size)) >= 0){
					
					if (rsize < currentfile.length()){
						resumeoffset = rsize;
						
						if (checksum != null){
							String rchecksum = (String)info.get("checksum");
							if (rchecksum != null && !rchecksum.equals("")){
								long rcrc = 0;
								long lcrc = 0;
		
								if (checksum.equalsIgnoreCase("crc")){
									rcrc = getLong(rchecksum);
									lcrc = getCRC32(currentfile, resumeoffset);
									log.debug("CRC32 : Remote="+rcrc+" Local="+lcrc + " ResumeOffset="+resumeoffset);
									if (rcrc != lcrc)
										resumeoffset=-1;
									
								}else if (checksum.equalsIgnoreCase("md5")){
									String rmd5 = rchecksum;
									String lmd5 = hexDump(getMD5(currentfile, resumeoffset)).toLowerCase();
									
									log.debug("MD5 : Remote="+rmd5+" Local="+lmd5 + " ResumeOffset="+resumeoffset);
									if (!rmd5.equals(lmd5))
										resumeoffset=-1;
								}
							}
						}
					}
					
					// For onflyrange, if the server holds more than this chunk's offset+1, its
					// size goes back in meta and nothing is sent; splitAndTransfer then realigns
					// the chunk counter.
					if ((chunkonyfly != null) && (chunkonyfly.equalsIgnoreCase("onflyrange")) && (resumeoffset > 0)){
						if (rsize > (getLong((String)meta.get(CHUNKONFLYOFFSET))) + 1){
							meta.put(CHUNKONFLYOFFSET, String.valueOf(rsize));
							return;
						}
					}
			}else{
				rsize = -404;
			}
		}
		
		
		// Without overwrite, and when not resuming, names are tried through rename with attempts
		// 1, 2, ... until a HEAD reports no size; a size already found by the resume HEAD causes
		// the first rename without a second HEAD.
		if (getOverwrite() != null && !getOverwrite().equalsIgnoreCase("true") && resumeoffset == -1 && rsize != -404){
			//todo:improve by creating a file exist method on the retry to avoid overloading to many header information
			int attempt=1;
			HashMap headers = new HashMap();
			
			
			while(true){
				
				Map info = null;
				String size = null;
				if (rsize < 0){
				
					headers.put("filename",uploadname);
					
	
					String rf = (String)getCustomParameters().get(RELATIVEFILENAME);
					if (rf != null && rf.equalsIgnoreCase("true")){
						 headers.put(RELATIVEFILENAME, getRelativeFilename(currentfile,uploadname));
					}
					
					String fdate = (String)getCustomParameters().get(FILETIMESTAMP);
					if (fdate != null && fdate.equalsIgnoreCase("true")){
						headers.put(FILETIMESTAMP, String.valueOf(currentfile.lastModified()));
					}
					
					String acc = (String)getCustomParameters().get(ACCOUNT);
					if (acc != null){
						 headers.put(ACCOUNT, acc);
					}
					
					if (currentfile.isDirectory()){
						headers.put("directory","true");
					}
					
					String headParams = (String)getCustomParameters().get(HEADEXTRAPARAMETERS);
					if (headParams != null && headParams.equalsIgnoreCase("true")){
						headers.putAll(getCustomParameters());
					}
					
					
					 info = headInfo(uploadurl,headers, false);
					 size = (String)info.get("size");
				}
			  	if ((size != null && getLong(size) >= 0) || rsize >= 0){
			  		uploadname = rename(originalfilename, getTemplate(),attempt);	
			  		attempt++;
			  		rsize = -1;
			  		// When rename gives up, nothing is uploaded and on-the-fly splitting is told
			  		// to stop.
			  		if (uploadname == null){
			  			if (chunkonyfly != null && meta != null){
			  				meta.put(CHUNKACTION, "stop");
			  			}
			  			return;
			  		}else{
			  			 // The chosen name is stored so later onflyrange chunks reuse it.
			  			 if (chunkonyfly != null && meta != null && chunkonyfly.equalsIgnoreCase("onflyrange")){
			  				 meta.put(ALTCHUNKBASE, uploadname);
			  			 }
			  		}
			  	}else{
			  		break;
			  	}
			}	
		}
		
		int statusCode = -1;
		HttpMethod httpmethod = null;
		ArrayList parts = new ArrayList();
		
		//if no extra parameters are passed, the method name will be null
		String method=null;
		
		if (getCustomParameters()!=null)
		     method = (String)getCustomParameters().get(HTTPMETHOD);
						
		// A PUT goes to the URL as given unless it ends with "/", in which case the relative
		// folder path and upload name are appended.
		if (method != null && method.equalsIgnoreCase("put")){
			String puturi = uploadurl; 
			String putPath = "";
			String mkcol = (String)getCustomParameters().get(MKCOL);
			if (mkcol != null && mkcol.equalsIgnoreCase("true")){
				String relative = getRelativeFilename(currentfile,uploadname);
				// A relative name longer than the upload name means the file lies in a subfolder.
				// For example, "sub/dir/a.txt" with upload name "a.txt" gives putPath "sub/dir/".
				// Each collection of the path, outermost first ("sub/", then "sub/dir/"), is
				// created only when a HEAD on it returns 404.
				if (relative.length() > uploadname.length()){
					putPath = relative.substring(0,relative.length()-uploadname.length());
					putPath = putPath.replace(File.separatorChar,'/');
					
					// end points just past each slash; for "sub/dir/" it takes 4, then 8, then
					// indexOf gives -1 and end 0 ends the loop.
					for (int end = putPath.indexOf('/') + 1; end > 0; end = putPath.indexOf('/', end) + 1){
						String mkuri = puturi;
						if (puturi.endsWith("/"))
							mkuri += putPath.substring(0, end);
						
						try{
							// Escapes the path and query in the configured encoding; on failure
							// the unescaped URI is used.
							mkuri = URIUtil.encodePathQuery(mkuri,getEncoding());
						}catch(URIException e){
							log.error(e);
						}
						
						Map info = headInfo(mkuri,null, false);
						int headStatusCode = (int)getLong((String)info.get(STATUSCODEKEY));
						if (headStatusCode == HttpStatus.SC_NOT_FOUND){
							// The true flag makes headInfo create the collection instead of
							// reading its headers.
							headInfo(mkuri,null, true);	//mkcol	
						}
						if (!puturi.endsWith("/"))
							break;	// without a trailing slash there is one URI to probe, puturi itself
					}
				}
			}
			
			if (puturi.endsWith("/"))
				puturi += putPath+uploadname;
			
			try{
				puturi = URIUtil.encodePathQuery(puturi,getEncoding());
			}catch(URIException e){
				log.error(e);
			}
			
			
			httpmethod = new PutMethod(puturi);
			log.info("Upload (PUT) started : "+currentfile.getAbsolutePath() +" (" + puturi + ")");
		}else if (method != null && method.equalsIgnoreCase("none")){
			httpmethod=null;
			log.info("Upload (NONE) started : "+currentfile.getAbsolutePath());
		}else{			
			httpmethod = new PostMethod(uploadurl);
			log.info("Upload (POST) started : "+currentfile.getAbsolutePath());
		}
		
		String errorHeader=null;		
		String p;
		String v;
		
		// Each custom parameter becomes a string part for POST or a header for PUT; flag values
		// "true" are replaced by derived values, such as the relative name, the full path with the
		// upload name, the selected path, or the modification time in milliseconds.
		if (getCustomParameters()!=null){
			it = getCustomParameters().keySet().iterator();
			while(it.hasNext()){
				p = (String)it.next();
				v = (String)getCustomParameters().get(p);
				
				log.debug(p+":"+v);
				
				// The error header's value names the response header to read on failure and is not
				// itself sent.
				if (p.equalsIgnoreCase(ERRORHEADER)){
					errorHeader = v;
					continue;
				}
				
				if (p.equalsIgnoreCase(RELATIVEFILENAME) && v.equalsIgnoreCase("true")){
					v = getRelativeFilename(currentfile,uploadname);	
					rfilename=v;
				}
				
				if (p.equalsIgnoreCase(FULLFILENAME) && v.equalsIgnoreCase("true")){
					v = currentfile.getAbsolutePath();
					int indv = v.lastIndexOf(File.separator);
					if (indv > -1){
						// /data/in/a.txt with upload name a_1.txt gives /data/in/a_1.txt.
						v = v.substring(0,(indv+1))+uploadname;
					}else{
						v = uploadname;
					}
				}
				
				if (p.equalsIgnoreCase(SELECTEDFULLFILENAME) && (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("initial"))){
					v = sfullfilename;	
				}
				
				if (p.equalsIgnoreCase(EMPTYDIRECTORY) && v.equalsIgnoreCase("true") && currentfile.isDirectory()){
					v = getRelativeFilename(currentfile,uploadname);	
				}
				
				if (p.equalsIgnoreCase(FILETIMESTAMP) && v.equalsIgnoreCase("true")){
					v = String.valueOf(currentfile.lastModified());
				}
				
				if (httpmethod != null && httpmethod instanceof PostMethod){
					StringPart str = new StringPart(p,v,getEncoding());
					parts.add(str);
				}else if(httpmethod != null && httpmethod instanceof PutMethod){
					((PutMethod)httpmethod).setRequestHeader(p,v);
				}
					
			}
		}
		
		// Chunk metadata is sent the same way, after the custom parameters.
		if (meta != null){
			it = meta.keySet().iterator();
			while(it.hasNext()){
				p = (String)it.next();
				v = (String)meta.get(p);
				if (httpmethod != null && httpmethod instanceof PostMethod){
					StringPart str = new StringPart(p,v,getEncoding());
					parts.add(str);
				}else if(httpmethod != null && httpmethod instanceof PutMethod){
					((PutMethod)httpmethod).setRequestHeader(p,v);
				}
			}
		}
		
		/* compute checksum */
		String checksum = super.getRawConf().getProperty("checksum");
		// The checksum header is sent only when a request exists, as a CRC32 number or a lowercase
		// MD5 hex string computed with the resume offset.
		if (checksum != null){
			String chk = null;
			if (checksum.equalsIgnoreCase("crc")){
				chk = String.valueOf(getCRC32(currentfile, resumeoffset));

			}else if (checksum.equalsIgnoreCase("md5")){
				chk = hexDump(getMD5(currentfile, resumeoffset)).toLowerCase();

			}
			if (chk != null && chk.length() > 0 && httpmethod != null){
				httpmethod.setRequestHeader("checksum",chk);
			}
		}
		
		/* preparing entity */
		try{
			String mimetype = getCustomFilenameMap().getContentTypeFor(currentfile.getName());
			super.setResumeOffset(resumeoffset);		
			
			if (method != null && method.equalsIgnoreCase("put")){

				/* upload  : PUT*/			
				if (mimetype != null){
					((PutMethod)httpmethod).setRequestHeader("Content-Type", mimetype);
				}
				((PutMethod)httpmethod).setRequestHeader("filename", uploadname);
		
				// With length 1000 and resume offset 400, the header reads bytes 400-999/1000, 400
				// bytes are skipped and the body is 600 bytes.
				long putsize = currentfile.length();
				
				// A directory sent by PUT has headers but no body.
				if (currentfile.isFile()){
					pfin = new FileInputStream(currentfile);
					TriggeredInputStream tinput = getRawConf().getTriggeredInputStream(pfin,getTransferListeners());
						
					if (resumeoffset > 0 && resumeoffset < currentfile.length()){
						((PutMethod)httpmethod).setRequestHeader("Content-Range", "bytes "+resumeoffset+"-"+(currentfile.length()-1)+"/"+currentfile.length());
						tinput.skip(resumeoffset);
						putsize -= resumeoffset;
					}
					
					((PutMethod)httpmethod).setRequestEntity(new InputStreamRequestEntity(tinput,putsize));
					
				}	
			}else if (method != null && method.equalsIgnoreCase("none")){
				/* NO upload : NONE */
				
			}else{
				
				/* upload  : POST*/
				if (currentfile.isFile()){

					if (resumeoffset > 0 && resumeoffset < currentfile.length()){
						((PostMethod)httpmethod).setRequestHeader("Content-Range", "bytes "+resumeoffset+"-"+(currentfile.length()-1)+"/"+currentfile.length());
					}
				
					long chunksize=-1;
					// onflyrange uses the meta offset unless resume set one, e.g. offset 20 and
					// size 5 of 25 give bytes 20-24/25; other on-the-fly modes take offset and
					// size from meta and remove Content-Range.
					if ((meta != null) && ((chunkonyfly = (String)meta.get(CHUNKONFLY)) != null)){
						if (chunkonyfly.equalsIgnoreCase("onflyrange")){
							
							if(resumeoffset < 0)
								resumeoffset = getLong((String)meta.get(CHUNKONFLYOFFSET));
							
							chunksize = getLong((String)meta.get(CHUNKONFLYSIZE));							
							((PostMethod)httpmethod).setRequestHeader("Content-Range", "bytes "+resumeoffset+"-"+(resumeoffset + chunksize - 1)+"/"+currentfile.length());
						}else{
							resumeoffset = getLong((String)meta.get(CHUNKONFLYOFFSET));
							chunksize = getLong((String)meta.get(CHUNKONFLYSIZE));
							
							((PostMethod)httpmethod).removeRequestHeader("Content-Range");
						}
					}
					
					// chunksize stays -1 outside on-the-fly mode; the part source reads from
					// resumeoffset under the upload name.
					source = new CustomFilePartSource(currentfile,getTransferListeners(),uploadname,resumeoffset,chunksize,getRawConf());
				
					param = new CustomFilePart(getParamFile(),source,mimetype,getEncoding());
					parts.add(param);
				}
			}
					
			
			/* send multipart request */
			if (httpmethod!=null){
				

				// The multipart body joins the string parts with the file part; a POST of a
				// directory carries only string parts.
				if (parts != null && parts.size() > 0 && (httpmethod instanceof PostMethod)){
					Part[] partsarray = new Part[parts.size()];
					parts.toArray(partsarray);
					((PostMethod)httpmethod).setRequestEntity(new MultipartRequestEntity(partsarray,((PostMethod)httpmethod).getParams()));
				}
				statusCode = getClient().executeMethod(httpmethod);
			}


			// The PUT stream is closed after the request and nulled so cancel() does not close it
			// again.
			if (pfin != null){
				pfin.close();
				pfin=null;
			}
				
		}catch(HttpException e){
			log.error(e);
			throw new ClientException(e);
		}catch(IOException e){
			log.error(e);
			throw new ClientException(e);
		}
		
		log.info("Upload Status code = "+statusCode);

		// 200, 201 and 204 count as success, as does sending nothing; otherwise the connection is
		// released and a ClientException carries the error header's value or the status line,
		// which transferAndRetry may retry.
		if (httpmethod==null || (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_NO_CONTENT)){
			
		}else{
			if (errorHeader != null){
				Header h = httpmethod.getResponseHeader(errorHeader);
				if (h != null){
					String value = h.getValue();
					httpmethod.releaseConnection();
					throw new ClientException("server error",value);
				}else{
					String statusLine = httpmethod.getStatusLine().toString();
					httpmethod.releaseConnection();
					throw new ClientException("server error",statusLine);
				}
			}else{
				String statusLine = httpmethod.getStatusLine().toString();
				httpmethod.releaseConnection();
				throw new ClientException("server error",statusLine);
			}
		}
		
		
		byte[] responseBody = null;
		
		if (httpmethod!=null){
			try{
				// A 204 response has no body, so none is read.
				if (statusCode != HttpStatus.SC_NO_CONTENT){
					responseBody = httpmethod.getResponseBody();
				}
			}catch(IOException e){
				log.error(e);
			}finally{
				httpmethod.releaseConnection();
			}
		}
		
		/* check final file name */
		String selectedfullfilename = (String)getCustomParameters().get(SELECTEDFULLFILENAME);
		if (selectedfullfilename != null && (selectedfullfilename.equalsIgnoreCase("true") || selectedfullfilename.equalsIgnoreCase("initial"))){
			log.debug("selectedfullfilename : "+selectedfullfilename);
			if (selectedfullfilename.equalsIgnoreCase("initial") && sfullfilename != null){
				currentfile =  new File(sfullfilename);
			}
		}else{
			if (currentfile.isFile()){
				if (currentfile.getParent().endsWith(File.separator)){
					currentfile =  new File(currentfile.getParent()+uploadname);
				}else{
					currentfile =  new File(currentfile.getParent()+File.separator+uploadname);
				}
			}else{
				currentfile = null;
			}
		}
		
		// With notification by relative name, only a name computed in this transfer is listed.
		String notifyrelativefilename = (String)getCustomParameters().get(NOTIFYRELATIVEFILENAME);
		if (notifyrelativefilename != null && (notifyrelativefilename.equalsIgnoreCase("true") || notifyrelativefilename.equalsIgnoreCase("full"))){
			log.debug("notifyrelativefilename : "+rfilename);
			if (rfilename != null)
				uploadedfiles.add(new File(rfilename));	
		}else{
			if (currentfile != null){
				// With a chunk size set, a path already in the list is not added again.
				if (getChunkSize() > 0 ){
					if (!uploadedfiles.contains(currentfile)){
						uploadedfiles.add(currentfile);
					}	
				}else{
					uploadedfiles.add(currentfile);	
				}	
			}
		}
		
		// "oncompleted" lists the sent file but tells listeners the pre-filter path.
		if (selectedfullfilename != null && selectedfullfilename.equalsIgnoreCase("oncompleted")){
			if (sfullfilename != null)
				currentfile =  new File(sfullfilename);
		}
		
		it = getTransferListeners().iterator();
		while (it.hasNext()){
			TransferListener lst = (TransferListener)it.next();
			if (currentfile!=null){
				lst.transferCompleted(currentfile, responseBody);
			}
		}
		
		log.info("Upload completed");
		
		
	}
	
	
	/*-----------------------------------------------
	 Cancel
	------------------------------------------------*/
	public void cancel(){
		// Sets the flag and closes the open part and streams; listeners get transferCancelled even
		// when nothing is uploading or closing failed.
		try{
			cancelled = true;
			if (param != null)
				param.close();
			if (pfin != null)
				pfin.close();
			if (fout != null)
				fout.close();
		}catch(IOException e){
			log.debug(e);
		}
		Iterator it = getTransferListeners().iterator();
		while (it.hasNext()){
			TransferListener lst = (TransferListener)it.next();
			lst.transferCancelled();
		}
		
		log.info("Upload Cancelled");
	}
	
	/*-----------------------------------------------
	 isCancelled
	------------------------------------------------*/
	public boolean isCancelled(){
		return cancelled;
	}
	
	/*-----------------------------------------------
	 getRelativeFilename
	 
		Input:
			C:\temp\dir\file.log
		Root:	(RootDir)
			C:\temp\
		Output:
			dir\file.log
	------------------------------------------------*/	
	protected String getRelativeFilename(File cfile, String cname){
		// Keeps the folder part below the root and swaps the file's own name for cname, e.g. root
		// C:\temp\, file C:\temp\dir\file.log and cname file_1.log give dir\file_1.log; a file
		// directly under the root gives cname alone.
		String v = cfile.getAbsolutePath().substring(getRootDir().length(),cfile.getAbsolutePath().length());
		int indv = v.lastIndexOf(File.separator);
		
		if (indv > -1){
			v=v.substring(0, indv+1);	
			if (getTemplate() != null && getTemplateScope() != null && getTemplateScope().equalsIgnoreCase("path")){	
				File parent = cfile.getParentFile();
				if (parent != null){
					File rootFolder = new File(getRootDir());
					String path = "";
					// With the template scoped to "path", each folder between the file and the
					// root is renamed, building the path from the innermost folder outward.
					while (parent != null && !parent.getAbsolutePath().equals(rootFolder.getAbsolutePath())){
						path = rename(parent.getName(), getTemplate(), 0) + File.separator + path;
						parent = parent.getParentFile();
					}
					v = path;
				}
			}			
			v = v + cname;
		}else{
			v=cname;
		}	
		
		return v;
	}
	
	
	/**
	 * Always throws; uploads start through begin.
	 */
	public Object execute() throws ClientException{
		throw new ClientException("Not implemented");
	}
	
	public String getUploadurl() {
		return uploadurl;
	}
	
	
	public void setUploadurl(String uploadurl) {
		this.uploadurl = uploadurl;
	}
	
	/**
	 * "dynamic" returns the custom parameter map; any other section, null included, gives the
	 * superclass map for a null section.
	 */
	public HashMap getParameters(String section){
		if (section != null && section.equalsIgnoreCase("dynamic")){
			return getCustomParameters();
		}else{
			return super.getParameters(null);
		}
	}
}
