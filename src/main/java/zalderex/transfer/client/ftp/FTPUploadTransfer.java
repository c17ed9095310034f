/*
 * Uploads local files and folders to an FTP server and reports trigger, start, completion, failure
 * and cancellation to the transfer listeners. begin() calls run() on a new thread or inline. run()
 * applies a "preprocessing" filter, connects once, and passes each source entry to process(),
 * which walks folders unless they are zipped whole. process() runs the filter chain and hands each
 * result to processFile(), which can zip on the fly before transferAndRetry() and transfer() send
 * the FTP commands. Per-file state (tin, zip, processed, sfullfilename, rfilename) sits in fields
 * shared by these methods and by cancel().
 */
package zalderex.transfer.client.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zalderex.transfer.client.core.ClientException;
import zalderex.transfer.client.core.TransferListener;
import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;

public class FTPUploadTransfer extends FTPTransfer implements Runnable {
	private static final Log log = LogFactory.getLog(FTPUploadTransfer.class);

	/**
	 * Upload into the file's relative subfolder under the working directory
	 */
	public static String RELATIVEFILENAME = "relativefilename";
	/**
	 * Notify listeners with the relative file name
	 */
	public static String NOTIFYRELATIVEFILENAME = "notifyrelativefilename";

	/**
	 * Which file name is reported to listeners on completion
	 */
	public static String SELECTEDFULLFILENAME = "selectedfullfilename";

	/**
	 * Delete file name on transfer failure ?
	 */
	public static String DELETEONFAIL = "deleteonfail";

	/**
	 * Chmod the file after upload
	 */
	public static String CHMODAFTERUPLOAD = "chmodafterupload";
	/**
	 * Delete the file after upload
	 */
	public static String DELETEAFTERUPLOAD = "deleteafterupload";

	/**
	 * Parameter key: the value "append" makes a resumed upload use APPE instead of REST followed
	 * by STOR.
	 */
	public static String RESUMECOMMAND = "resumecommand";

	/**
	 * Parameter key: "list" makes the name-clash check use LIST, and any other value or none uses
	 * NLST.
	 */
	public static String LISTCOMMAND = "listcommand";

	/**
	 * Set by cancel(), possibly from another thread, and read between files, inside the retry loop
	 * and after each store.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Stream of the upload in progress, held in a field so cancel() can close it and run() can
	 * close one left open by a failed attempt.
	 */
	private TriggeredInputStream tin = null;
	/**
	 * Names handed to transferDone; a new list is made at the start of each run.
	 */
	private ArrayList uploadedfiles = null;
	/**
	 * Temporary compressed copy of the file being sent; deleted after each transfer and again when
	 * run() finishes.
	 */
	private File zip = null;
	/**
	 * Output of the last filter; if it is still set when run() ends, cleanFilter() is called to
	 * remove filter data.
	 */
	private File processed = null;
	/**
	 * value of the selected file, used for 'initial' SELECTEDFULLFILENAME
	 */
	private String sfullfilename = null;
	/**
	 * value of the relative file, used for NOTIFYRELATIVEFILENAME
	 */
	private String rfilename = null;

	public FTPUploadTransfer() {
		super();
		this.cancelled = false;
	}

	@Override
	public void init() throws ClientException {
		super.init();
		setStatus(0);
	}

	@Override
	public void begin() {
		// Status 0 before start, 1 while run() works, 2 once it ends.
		setStatus(0);
		// When not threaded, run() executes on the caller's thread and begin() returns only after
		// the whole upload.
		if (isThreaded()) {
			Thread t = new Thread(this, "FTPUPLOAD");
			t.start();
		} else {
			log.info("Not threaded");
			run();
		}
	}

	public void run() {
		setStatus(1);
		// Cleared so that a cancel from an earlier run does not stop this one.
		cancelled = false;
		Iterator it = null;
		ArrayList files = null;
		uploadedfiles = new ArrayList();
		try {
			// If the source files are refused, listeners get transferFailed and files stays null,
			// so nothing is uploaded but status still reaches 2.
			files = getAllowedSourceFiles();
			it = getTransferListeners().iterator();
			TransferListener lst;
			while (it.hasNext()) {
				lst = (TransferListener) it.next();
				lst.transferTriggered(files, 1);
			}
		} catch (ClientException ce) {
			log.debug(ce);
			it = getTransferListeners().iterator();
			TransferListener lst;
			while (it.hasNext()) {
				lst = (TransferListener) it.next();
				lst.transferFailed(ce);
			}
			log.info("Upload failed - Files requirements");
		}
		// Skipped when cancelled during transferTriggered or when no file is allowed.
		if (!cancelled) {
			if (files != null && files.size() > 0) {
				zip = null;
				processed = null;
				try {

					// The preprocessing filter may return a replacement list, which then
					// overwrites the source list in place.
					List newfilenames = (List) executeFilter(getSource(), "preprocessing");
					if (newfilenames != null) {
						getSource().clear();
						getSource().addAll(newfilenames);
					}

					// One connection serves the whole run; only transferAndRetry reconnects.
					FTPConnect(getParameters(null));
					it = getSource().iterator();
					while (it.hasNext() && !cancelled) {
						File current = new File((String) it.next());

						// Absolute path with the name cut off, keeping the trailing separator:
						// /data/in/a.txt gives /data/in/. getRelativeFilename later strips this
						// prefix.
						String rootdir = current.getAbsolutePath().substring(0, current.getAbsolutePath().length() - current.getName().length());
						setRootDir(rootdir);

						if (current.isDirectory()) {
							// With ZipFolder "true" a folder goes to process() as one entry to be
							// compressed; otherwise its files are uploaded one by one down to
							// getMaxDepth().
							if (getZipFolder() != null && getZipFolder().equalsIgnoreCase("true"))
								process(current);
							else
								recurseProcess(current, 0l, getMaxDepth());
						} else {
							process(current);
						}
					}
					it = getTransferListeners().iterator();
					while (it.hasNext()) {
						TransferListener lst = (TransferListener) it.next();
						lst.transferDone(uploadedfiles);
					}

				} catch (ClientException ce) {
					// A cancelled upload has already sent transferCancelled from transfer(), so
					// failure is reported only when not cancelled.
					if (!cancelled) {
						it = getTransferListeners().iterator();
						TransferListener lst;
						while (it.hasNext()) {
							lst = (TransferListener) it.next();
							if (ce instanceof ClientException) {
								lst.transferFailed(ce);
							} else {
								lst.transferFailed(new ClientException(ce));
							}
						}
						log.info("Upload failed");
					}
				} finally {
					// Cleanup in order: leftover stream, temporary zip, filter output, connection,
					// then preprocessing data.
					try {
						if (tin != null)
							tin.close();
					} catch (IOException e) {
						log.error(e);
					}
					deleteTmpZip();

					if (processed != null) {
						cleanFilter();
					}

					FTPDisconnect(getParameters(null));
					cleanFilter("preprocessing");
				}
			}
		}

		setStatus(2);
	}

	protected void process(File current) throws ClientException {
		// this is a PROCESS_FILE
		if (!isAllowed(current)) {
			return;
		}
		// Kept so transfer() can report the file as first selected when the name sent is a filter
		// or zip output.
		sfullfilename = current.getAbsolutePath();
		List filters = getFilterIDs();
		if (filters != null && filters.size() > 0) {
			// With chain "series" each filter gets the previous filter's output: filters A and B
			// upload A(orig) then B(A(orig)). Otherwise each gets the original and its output is
			// cleaned right after upload.
			String chain = getFilterChain();
			boolean incomingProcessed = false;
			Iterator it = filters.iterator();
			while (it.hasNext()) {
				String fid = (String) it.next();
				processed = (File) executeFilter(current, fid);
				if (processed != null) {
					processFile(processed);
					if (chain != null && chain.equalsIgnoreCase("series")) {
						// continue the filtering chain using the processed file
						current = processed;
					} else {
						// clean filter data files
						cleanFilter(fid);
						processed = null;
					}
				} else {
					// A filter that returns null lets the original through, but the original is
					// uploaded at most once however many filters return null.
					if (!incomingProcessed) {
						// never add processed original file multiple times
						processFile(current);
						incomingProcessed = true;
					}
				}
			}
		} else {
			processFile(current);
		}
		// In series mode current now names the last filter output, so that is the file deleted
		// here.
		if (!Conf.SAFE) {
			String deleteStr = (String) getParameters(null).get(DELETEAFTERUPLOAD);
			if (deleteStr != null && deleteStr.equalsIgnoreCase("true")) {
				current.delete();
			}
		}
		// Reset so the next file does not report this file's names.
		rfilename = null;
		sfullfilename = null;
	}

	private void processFile(File current) throws ClientException {
		// this is the UPLOAD operation (OPERATION_FILE)
		if (getZipOnFly() != null && !getZipOnFly().equalsIgnoreCase("false")) {
			zip = compress(current, getZipOnFly());
			if (zip != null) {
				// check zip max size
				if (!checkZipMaxSize(zip)) {
					deleteTmpZip();
					return;
				}
				current = zip;
			}
		}
		transferAndRetry(current, getParameters(null));
		deleteTmpZip();
	}

	private void deleteTmpZip() {
		if (zip != null) {
			log.debug("Deleting : " + zip.getAbsolutePath());
			zip.delete();
			zip = null;
		}
	}

	/**
	 * A negative depth walks all subfolders; otherwise a subfolder is entered only while level + 1
	 * <= depth, so depth 0 sends just the files directly in dir and depth 1 adds one level. An
	 * unreadable folder lists null and is passed over.
	 */
	private void recurseProcess(File dir, long level, long depth) throws ClientException {
		File[] flist = dir.listFiles();
		if (flist != null && flist.length > 0) {
			File cfile;
			for (int l = 0; l < flist.length; l++) {
				cfile = flist[l];
				if (cfile.isDirectory()) {
					if (depth > -1l) {
						if (((level + 1) <= depth)) {
							recurseProcess(cfile, level + 1, depth);
						}
					} else {
						recurseProcess(cfile, level + 1, depth);
					}
				} else {
					process(cfile);
				}
			}
		}
	}

	/**
	 * One first try plus up to getRetry() retries: with retry 2, three failed transfers throw.
	 * Each retry waits getRetryDelay() seconds, drops and reopens the connection, and a failed
	 * reconnect also uses up an attempt.
	 */
	protected void transferAndRetry(File current, HashMap meta) throws ClientException {
		if (getRetry() > 0) {
			int attempt = 0;
			boolean transferred = false;
			while (!transferred && attempt <= getRetry()) {
				try {
					transfer(current, meta);
					transferred = true;
				} catch (ClientException ce) {
					attempt++;
					if (!cancelled && attempt <= getRetry()) {
						log.info("Attempt " + attempt + "/" + getRetry());
						boolean connected = false;
						while (!connected) {
							if (cancelled || attempt > getRetry()) {
								throw ce;
							}
							try {
								if (getRetryDelay() > 0) {
									Thread.sleep(getRetryDelay() * 1000);
								}
							} catch (InterruptedException e) {
								// An interrupted wait is only logged and the retry goes on.
								log.error(e);
							}
							try {
								FTPDisconnect(meta, true);
								FTPConnect(meta);
								connected = true;
							} catch (ClientException e) {
								log.error(e);
								log.info("Cannot disconnect and reconnect " + attempt + "/" + getRetry());
								attempt++;
							}
						}
					} else {
						throw ce;
					}
				}
			}
		} else {
			transfer(current, meta);
		}
	}

	protected void transfer(File currentfile, HashMap meta) throws ClientException {
		Iterator it = null;
		// starting monitoring
		it = getTransferListeners().iterator();
		TransferListener lst;
		while (it.hasNext()) {
			lst = (TransferListener) it.next();
			lst.transferStarted(currentfile, currentfile.length());
		}
		log.info("Upload started : " + currentfile.getAbsolutePath());

		String uploadname = null;

		try {
			boolean success = false;
			// Binary unless TRANSFERTYPE is "ascii".
			int transferType = FTP.BINARY_FILE_TYPE;
			String transferTypeLog = "TYPE I";
			String transferTypeStr = (String) meta.get(TRANSFERTYPE);
			if (transferTypeStr != null && transferTypeStr.equalsIgnoreCase("ascii")) {
				transferType = FTP.ASCII_FILE_TYPE;
				transferTypeLog = "TYPE A";
			}
			notifyProtocolListeners(new String[] { transferTypeLog }, false);
			success = getClient().setFileType(transferType);
			notifyProtocolListeners(getClient().getReplyStrings(), true);

			String relativefilename = (String) meta.get(RELATIVEFILENAME);
			// With RELATIVEFILENAME "true" the upload goes to wd plus the account folder (root of
			// wd when the account is empty or "/"), then into the file's subfolder under rootdir,
			// which is created when the change fails.
			if (relativefilename != null && relativefilename.equalsIgnoreCase("true")) {
				String account = (String) meta.get(ACCOUNT);
				if (account != null && !account.equals("") && !account.equals("/")) {
					account = "/" + account;
				} else {
					account = "/";
				}

				String wdStr = this.normalizePath(wd + account);
				notifyProtocolListeners(new String[] { "CWD " + wdStr }, false);
				boolean cd = getClient().changeWorkingDirectory(wdStr);
				notifyProtocolListeners(getClient().getReplyStrings(), true);
				if (!cd)
					throw new ClientException("Cannot change directory");

				String rootdir = getRootDir();
				if (rootdir != null && !rootdir.equals("")) {
					String relative = getRelativeFilename(currentfile, currentfile.getName());

					rfilename = relative;

					int relativeLength = relative.length();
					int nameLength = currentfile.getName().length();
					if (relativeLength > nameLength) {
						// Drops the name and the separator before it: relative in/sub/a.txt (12
						// chars) minus a.txt (5) and 1 gives in/sub.
						String subfolder = relative.substring(0, relativeLength - nameLength - 1);
						subfolder = subfolder.replace(File.separatorChar, '/');

						subfolder = this.normalizePath(subfolder);
						notifyProtocolListeners(new String[] { "CWD " + subfolder }, false);
						cd = getClient().changeWorkingDirectory(subfolder);
						notifyProtocolListeners(getClient().getReplyStrings(), true);
						if (!cd) {
							makeAndChangeDirectory(getClient(), subfolder, true, null);
						}
					}
				}
			}

			String originalfilename = currentfile.getName();
			// NOTIFYRELATIVEFILENAME "full" reports the relative path built with the renamed file
			// name.
			if (getTemplate() != null) {
				originalfilename = rename(originalfilename, getTemplate(), 0);
				String notifyrelativefilename = (String) meta.get(NOTIFYRELATIVEFILENAME);
				if (notifyrelativefilename != null && notifyrelativefilename.equalsIgnoreCase("full")) {
					rfilename = getRelativeFilename(currentfile, originalfilename); //for 'full'
				}
			}
			uploadname = originalfilename;
			// check resume and overwrite
			long resumeoffset = -1;
			long rsize = -1;
			String uploadcommand = null;

			// A remote copy smaller than the local file is resumed from its size. A missing remote
			// file sets rsize to -404 so the overwrite check below makes no second listing.
			if (getResume() != null && !getResume().equalsIgnoreCase("false")) {
				notifyProtocolListeners(new String[] { "LIST " + uploadname }, false);
				FTPFile[] rfile = getClient().listFiles(uploadname);
				notifyProtocolListeners(getClient().getReplyStrings(), true);
				if (rfile != null && rfile.length > 0) {
					rsize = rfile[0].getSize();
					if (rsize < currentfile.length()) {
						resumeoffset = rsize;
						uploadcommand = (String) meta.get(RESUMECOMMAND);
					}
				} else {
					rsize = -404;
				}
			}

			// Unless overwrite is "true", a clash renames with attempts 1, 2, ... until no listing
			// matches. A resumed upload keeps its name, and a remote file already listed as equal
			// or larger forces a rename without listing again.
			if (getOverwrite() != null && !getOverwrite().equalsIgnoreCase("true")) {
				// check filename existence
				if (resumeoffset == -1 && rsize != -404) {
					int attempt = 1;
					while (true) {
						Object[] rfile = null;
						if (rsize < 0) {
							String listCommandStr = (String) meta.get(LISTCOMMAND);
							if (listCommandStr != null && listCommandStr.equalsIgnoreCase("list")) {
								notifyProtocolListeners(new String[] { "LIST " + uploadname }, false);
								rfile = getClient().listFiles(uploadname);
							} else {
								notifyProtocolListeners(new String[] { "NLST " + uploadname }, false);
								rfile = getClient().listNames(uploadname);
							}
							notifyProtocolListeners(getClient().getReplyStrings(), true);
						}
						if ((rfile == null || rfile.length <= 0) && rsize < 0) {
							break;
						} else {
							uploadname = this.rename(originalfilename, getTemplate(), attempt);
							// A null name ends this file's upload with no completion notice and no
							// error.
							if (uploadname == null)
								return;
							attempt++;
							rsize = -1;
						}
					}
				}
			}

			runCommandMonitor(meta);

			notifyProtocolListeners(new String[] { transferTypeLog }, false);
			notifyProtocolListeners(getClient().getReplyStrings(), true);
			// A stream left open by a failed attempt is closed before this attempt opens its own.
			if (tin != null)
				tin.close();
			tin = this.getRawConf().getTriggeredInputStream(new FileInputStream(currentfile), this.getTransferListeners());

			// Remote 400 bytes of a 1000-byte file: 400 local bytes are skipped, REST 400 is sent
			// and the last 600 bytes are stored.
			if (resumeoffset > 0 && resumeoffset < currentfile.length()) {
				tin.skip(resumeoffset);
				notifyProtocolListeners(new String[] { "REST " + resumeoffset }, false);
				getClient().setRestartOffset(resumeoffset);
				notifyProtocolListeners(getClient().getReplyStrings(), true);
			}
			super.setResumeOffset(resumeoffset);

			if (uploadcommand != null && uploadcommand.equalsIgnoreCase("append")) {
				notifyProtocolListeners(new String[] { "APPE " + uploadname }, false);
				success = getClient().appendFile(uploadname, tin);
			} else {
				notifyProtocolListeners(new String[] { "STOR " + uploadname }, false);
				success = getClient().storeFile(uploadname, tin);
			}
			tin.close();
			tin = null;
			closeCommandMonitor(null);
			log.debug(getClient().getReplyString());
			notifyProtocolListeners(getClient().getReplyStrings(), true);

			// cancel() closed the stream, so the store ended early; the IOException leads into the
			// cancellation handling below.
			if (cancelled) {
				throw new IOException();
			}
			// The retry sends the whole file with STOR under the local name plus "." and the
			// current milliseconds.
			if (!success && !cancelled) {
				// retry once under a timestamped name
				tin = this.getRawConf().getTriggeredInputStream(new FileInputStream(currentfile), this.getTransferListeners());
				uploadname = currentfile.getName() + "." + System.currentTimeMillis();
				notifyProtocolListeners(new String[] { "STOR " + uploadname }, false);
				success = getClient().storeFile(uploadname, tin);
				tin.close();
				tin = null;
				closeCommandMonitor(null);
				log.debug(getClient().getReplyString());
				notifyProtocolListeners(getClient().getReplyStrings(), true);
			}
			if (!success) {
				throw new ClientException("Transfer failed");
			}

			// CHMOD
			String chmod = (String) meta.get(CHMODAFTERUPLOAD);
			if (chmod != null && chmod.length() > 0) {
				// The value is parsed by getLong; -1 means no chmod, and a refused chmod is only
				// logged.
				int permissions = (int) super.getLong(chmod);
				if (permissions != -1) {
					boolean ret = super.chmod(getClient(), uploadname, permissions);
					if (!ret)
						log.error("Cannot chmod " + permissions + " on " + uploadname);
				}
			}
		} catch (IOException e) {
			log.error(e);
			closeCommandMonitor(e);

			// After a cancel, the pending reply is read and ABOR is sent; errors there are only
			// logged.
			if (cancelled) {
				try {
					getClient().completePendingCommand();
					notifyProtocolListeners(new String[] { "ABOR" }, false);
					getClient().abort();
					notifyProtocolListeners(getClient().getReplyStrings(), true);
				} catch (IOException ioe) {
					log.debug(ioe);
				}
			}

			// delete on fail
			String delete = (String) meta.get(DELETEONFAIL);
			// DELETEONFAIL removes the partial remote file after a NOOP, unless the error is a
			// malformed server reply.
			if (delete != null && delete.equalsIgnoreCase("true") && !(e instanceof MalformedServerReplyException)) {
				try {
					boolean del = false;

					notifyProtocolListeners(new String[] { "NOOP" }, false);
					getClient().noop();
					notifyProtocolListeners(getClient().getReplyStrings(), true);

					if (uploadname != null) {
						notifyProtocolListeners(new String[] { "DELE " + uploadname }, false);
						del = getClient().deleteFile(uploadname);
						notifyProtocolListeners(getClient().getReplyStrings(), true);
					}
					log.info("Deleting : " + uploadname + " : " + del);
				} catch (IOException ex) {
					log.error(ex);
				}
			}

			if (cancelled) {
				Iterator itr = getTransferListeners().iterator();
				TransferListener listener;
				while (itr.hasNext()) {
					listener = (TransferListener) itr.next();
					listener.transferCancelled();
				}
				log.info("Upload Cancelled");
			}
			// With a command monitor present, a malformed server reply is not thrown, and the file
			// goes on to the completion steps below.
			if (commandMonitor == null || !(e instanceof MalformedServerReplyException)) {
				throw new ClientException(e);
			}
		} catch (Throwable t) {
			// Any other Throwable is rethrown as a ClientException carrying only its message.
			log.error(t);
			throw new ClientException(t.getMessage());
		}

		// finished
		// set the renamed file unless the selected file is to be reported
		String selectedfullfilename = (String) meta.get(SELECTEDFULLFILENAME);
		// "true" reports the local file actually sent, "initial" the file first selected, and any
		// other value the local folder joined with the remote name, so /tmp/a.txt sent as b.txt is
		// reported as /tmp/b.txt.
		if (selectedfullfilename != null && (selectedfullfilename.equalsIgnoreCase("true") || selectedfullfilename.equalsIgnoreCase("initial"))) {
			log.debug("selectedfullfilename : " + selectedfullfilename);
			if (selectedfullfilename.equalsIgnoreCase("initial")) {
				if (sfullfilename != null) {
					currentfile = new File(sfullfilename);
				}
			}
		} else {
			if (currentfile.getParent().endsWith(File.separator)) {
				currentfile = new File((currentfile.getParent() + uploadname));
			} else {
				currentfile = new File((currentfile.getParent() + File.separator + uploadname));
			}
		}

		String notifyrelativefilename = (String) meta.get(NOTIFYRELATIVEFILENAME);
		// The relative name is listed only when transfer() computed one; otherwise nothing is
		// added for this file.
		if (notifyrelativefilename != null && (notifyrelativefilename.equalsIgnoreCase("true") || notifyrelativefilename.equalsIgnoreCase("full"))) {
			log.debug("notifyrelativefilename : " + rfilename);
			if (rfilename != null)
				uploadedfiles.add(new File(rfilename));
		} else {
			if (currentfile != null)
				uploadedfiles.add(currentfile);
		}

		// "oncompleted" leaves the listed name unchanged but hands the selected file to
		// transferCompleted.
		if (selectedfullfilename != null && selectedfullfilename.equalsIgnoreCase("oncompleted")) {
			if (sfullfilename != null) {
				currentfile = new File(sfullfilename);
			}
		}

		it = getTransferListeners().iterator();
		while (it.hasNext()) {
			lst = (TransferListener) it.next();
			lst.transferCompleted(currentfile, null);
		}
		log.info("Upload completed");

	}

	/**
	 * Strips the rootdir prefix, keeps the folder part and appends cname: root /data/, file
	 * /data/in/a.txt and cname b.txt give in/b.txt, while a file directly in root gives b.txt.
	 * Needs rootdir set and a prefix of the path.
	 */
	protected String getRelativeFilename(File cfile, String cname) {
		String relativeName = cfile.getAbsolutePath().substring(getRootDir().length(), cfile.getAbsolutePath().length());

		int lastSeparator = relativeName.lastIndexOf(File.separator);
		if (lastSeparator > -1) {
			relativeName = relativeName.substring(0, lastSeparator + 1);
			// With template scope "path", each folder between the file and rootdir is renamed by
			// the template too.
			if (this.getTemplate() != null && this.getTemplateScope() != null && this.getTemplateScope().equalsIgnoreCase("path")) {
				File parent = cfile.getParentFile();
				if (parent != null) {
					File rootFolder = new File(this.getRootDir());
					String path = "";
					while (parent != null && !parent.getAbsolutePath().equals(rootFolder.getAbsolutePath())) {
						path = this.rename(parent.getName(), this.getTemplate(), 0) + File.separator + path;
						parent = parent.getParentFile();
					}
					relativeName = path;
				}
			}

			relativeName += cname;
		} else {
			relativeName = cname;
		}
		return relativeName;
	}

	@Override
	public void cancel() {
		// Without an open stream only the flag is set, and it is then checked between files and in
		// the retry loop.
		this.cancelled = true;
		try {
			if (tin != null) {
				// For the SFTP client class the transfer is aborted before its stream is closed.
				if (getClient().getClass().getName().equalsIgnoreCase(SFTPCLIENT)) {
					getClient().abort();
				}
				tin.close();
			}
		} catch (IOException e) {
			log.debug(e);
		}
	}

	@Override
	public Object execute() throws ClientException {
		throw new ClientException("Not implemented");
	}

}
