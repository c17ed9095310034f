package zalderex.transfer.client.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import zalderex.transfer.client.util.Conf;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Transfer filter aimed at creating the archive that will contain the files to transfer.
 *   
 */
public class ArchiveFilter implements TransferFilter {

    /** Component version. */    
    private static final String VERSION = "Archive Filter";

    /** The log. */
    private static final Log log = LogFactory.getLog(ArchiveFilter.class);

    /**
     * Default constructor.
     * 
     * @param cnf The configuration.
     */
    public ArchiveFilter(Conf cnf) {
        this.conf = cnf;    
    }
        
    /**
     * Temporary compressed file.
     * 
     */
    private File tmp = null;

    /** Buffer used when performing the compression. */
    public static int BUFFERSIZE = 4096;

    /** Dynamic parameter. */    
    public String ENTRIES_RENAMED = "entriesrenamed";

    /** Dynamic parameter. */    
    public String ENTRIES_SKIPPED = "entriesskipped";

    /** Configuration object. */
    private Conf conf = null;
    
    /** Transfer controller used for accessing some auxiliary services. */
    private TransferController controller = null;

    /** Amount of processed files. */    
    private long amount = 0;

    /** Amount of renamed files. */    
    private long amountRenamed = 0;
    
    /** Transfer identifier. */    
    protected String identifier = null;

    /** Properties. */    
    protected Properties props = null;

    /** Compression level. */    
    protected int level = -1;

    /** Maximum size the archive can take. */    
    protected long maxsize = -1;

    /** Archive comment. */    
    protected String comment = null;

    /** Extension for the archive. */    
    protected String extension = ".archive.zip";

    /** Full name for the archive. */    
    protected String fullname = null;

    /** Renaming template for the entries. */    
    protected String template = null;

    /** Whether to count the renamed entries or not. */    
    protected String countrenamed = null;

    /** Whether to report the skipped files or not. */    
    protected String filesskipped = null;

    /** Rule for hidden entries. */    
    protected String hiddenEntry = null;

    /** Files that have been skipped. */    
    protected List filesSkipped = null;

    /** Whether the compression has been cancelled. */    
    protected boolean cancelled = false;

    /**
     * Initialization method.
     * 
     * @param tc The {@link TransferController} that is using this filter.
     * @param id The identifier to use within the configuration for accessing the relevant parameters.
     * @throws ClientException if an error occurs during the initialization.
     */
    public void init(TransferController tc, String id) throws ClientException {
        // A null id falls back to "preprocessing". The id is the prefix of every configuration key
        // that loadParameters reads.
        identifier = id;
        if (identifier == null) {
            identifier = "preprocessing";
        }
        log.info("Initializing Archive Filter [" + identifier + "]");
        controller = tc;

        props = new Properties();
        loadParameters();
    }

    /**
     * Loads parameters used for configuring the component.
     */
    protected void loadParameters() {
        // Reads up to 16 name/value pairs, for example "preprocessingfilterparam3" with
        // "preprocessingfiltervalue3". A pair is kept only when both keys exist, and a later pair
        // with the same name replaces an earlier one. props is never cleared here, so values from
        // an earlier run stay until they are overwritten.
        for (int i = 1; i <= 16; i++) {
            String p = conf.getProperty(identifier + "filterparam" + i);
            String v = conf.getProperty(identifier + "filtervalue" + i);
            if (p != null
                    && v != null) {
                props.setProperty(p, v);
            }
        }

        this.maxsize = conf.getLong(props.getProperty("archivemaxsize"));
        this.level = (int) conf.getLong(props.getProperty("compressionlevel"));
        this.comment = props.getProperty("compressioncomment");

        // extension, fullname and hiddenEntry keep their previous value when their key is absent.
        // template, countrenamed and filesskipped are set to null instead.
        String archiveExtension = props.getProperty("archiveextension");
        if (archiveExtension != null) {
            this.extension = archiveExtension;
        }

        String archiveName = props.getProperty("archivefullname");
        if (archiveName != null) {
            this.fullname = archiveName;
        }
        
        String hiddenRule = props.getProperty("hiddenentry");
        if (hiddenRule != null ) {
            this.hiddenEntry = hiddenRule;
        }
        
        this.template = props.getProperty("entrytemplate");
        this.countrenamed = props.getProperty("countrenamed");
        this.filesskipped = props.getProperty("filesskipped");
    }

    /** 
     * Returns the generated archive file.
     *
     */
    public Object execute(Object input) throws ClientException {
        // Resetting cancelled first keeps an earlier cancel() from aborting this run. Input that
        // is null, not a List or empty returns null before tmp is touched.
        cancelled = false;
        List files = null;

        if (input == null
                || !(input instanceof List)
                || ((List) input).size() <= 0) {
            return files;
        }

        tmp = null;
        amount = 0;
        amountRenamed = 0;
        
        // Configuration is read again on every run, not only in init.
        loadParameters();

        // The skip list exists only when filesskipped is "true" in any case. addFile, addFolder
        // and isAllowed record into it only then.
        if (filesskipped != null
                && filesskipped.equalsIgnoreCase("true")) {
            this.filesSkipped = new ArrayList();
        }
        else {
            this.filesSkipped = null;
        }
        
        File zipFile = processCompress((List) input);
        if (zipFile != null) {
            files = new ArrayList();
            files.add(zipFile.getAbsolutePath());

            // The counters go into the controller's "dynamic" parameters as strings. Skipped files
            // go there as one string of paths joined by "|".
            if (countrenamed != null
                    && countrenamed.equalsIgnoreCase("true")
                    && controller.getParameters("dynamic") != null) {
                controller.getParameters("dynamic").put(ENTRIES_RENAMED, String.valueOf(amountRenamed));
            }
            
            if (filesskipped != null
                    && filesskipped.equalsIgnoreCase("true")
                    && controller.getParameters("dynamic") != null) {
                controller.getParameters("dynamic").put(ENTRIES_SKIPPED, serializeList(filesSkipped));
            }

            // The size limit is checked only after the archive is written and listeners have been
            // told it completed. tmp still points at the file, so clean() can remove it. A maxsize
            // of 0 or less means no limit.
            if (this.maxsize > 0
                    && zipFile.length() > this.maxsize) {
                throw new ClientException("archive max size exceeded", String.valueOf(this.maxsize));
            }
        }
        return files;
    }

    public void clean() {
        if (tmp != null) {
            // The delete result is only logged. tmp is cleared either way, so a second clean()
            // does nothing.
            boolean del = tmp.delete();
            log.debug("Cleaned [" + identifier + "]: " + del);
            tmp = null;
        }
    }

    /**
     * Generates the compressed file.
     * 
     * @param list List of file paths.
     * @return The generated compressed file.
     * @throws ClientException if some error occurs.
     */
    protected File processCompress(List list) throws ClientException {
        File zipfile = null;
        boolean success = false;

        notifyOnStarting(list, null);

        Iterator it = list.iterator();
        // Example: tmpdir "C:\Temp", PREFERENCESFOLDER "app" and first path "C:\data\report.pdf"
        // give "C:/Temp/app/report.pdf.archive.zip". archivefullname replaces only the file name
        // and stays under the temp folder.
        String tmpfolder = System.getProperty("java.io.tmpdir");
        if (tmpfolder != null) {
            tmpfolder = tmpfolder.replace('\\', '/');
            if (!tmpfolder.endsWith("/")) {
                tmpfolder += "/";
            }

            if (Conf.PREFERENCESFOLDER != null
                    && Conf.PREFERENCESFOLDER.length() > 0) {
                tmpfolder += Conf.PREFERENCESFOLDER;

                if (!tmpfolder.endsWith("/")) {
                    tmpfolder += "/";
                }
            }

            if (this.fullname == null) {
                zipfile = new File(tmpfolder + (new File((String) list.get(0))).getName() 
                                   + extension);
            }
            else {
                zipfile = new File(tmpfolder + fullname);
            }
        }
        else {
            // With no temp folder property, the archive sits next to the first source, or at
            // archivefullname exactly as given.
            if (this.fullname == null) {
                zipfile = new File((String) list.get(0) + extension);
            }
            else {
                zipfile = new File(fullname);
            }
        }
        // tmp is set before writing, so clean() can also delete a partly written archive.
        tmp = zipfile;
        log.info("Compression started : " + zipfile.getAbsolutePath());

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipfile));
            // A level outside 0..9 is ignored, which leaves the deflater's default level.
            if (level >= 0 && level <= 9) {
                zos.setLevel(level);
            }
            if (comment != null) {
                zos.setComment(comment);
            }
            byte[] buffer = new byte[BUFFERSIZE];

            // Entries follow list order. Each folder is walked with itself as the root, limited by
            // controller.getMaxDepth().
            while (it.hasNext()) {
                File current = new File((String) it.next());
                if (current.isDirectory()) {
                    addFolder(zos, current, current, buffer, 0, controller.getMaxDepth());
                }
                else {
                    addFile(current, zos, buffer);
                }
            }
            zos.flush();
            zos.close();
            zos = null;
            success = true;
            log.info("Compression completed");
            notifyOnComplete(zipfile, this.identifier);
        } 
        catch (Exception e) {
            log.error("Compression failed", e);
            notifyOnFail(new ClientException(e.getMessage(), this.identifier));
            throw new ClientException(e);
        } 
        finally {
            // After a failure the stream is closed here; an error then is only logged, not thrown.
            try {
                if (zos != null) {
                    zos.close();
                }
            } 
            catch (IOException e) {
                log.error(e);
            }
        }

        if (!success) {
            zipfile = null;
        }

        return zipfile;
    }

    /**
     * Adds a file to the compressed generated file.
     * 
     * @param file The file to add.
     * @param zos Stream holding the compressed file.
     * @param buffer Temp buffer for accelerating the process.
     */
    protected void addFile(File file, ZipOutputStream zos, byte[] buffer) throws IOException {
        int read = -1;
        // When hiddenentry is "ignore", hidden files are dropped silently and are not recorded as
        // skipped.
        if (file.isHidden()
                && hiddenEntry != null
                && hiddenEntry.equalsIgnoreCase("ignore")) {
            return;
        }
        if (!isAllowed(file)) {
            if (this.filesSkipped != null) {
                this.filesSkipped.add(file);
            }
            return;
        }

        FileInputStream fin = new FileInputStream(file);
        try {
            String filename = file.getName();

            // The file is stored under its bare name, with no folder part. A rename is counted only
            // when the name actually changes.
            if (template != null) {
                String newfilename = ((AbstractTransferController) this.controller).rename(filename, template, 0);
                if (!newfilename.equals(filename)) {
                    amountRenamed++;
                }
                filename = newfilename;
            }
            zos.putNextEntry(new ZipEntry(filename));
            while ((read = fin.read(buffer)) != -1) {
                zos.write(buffer, 0, read);
                // Cancellation is checked after each buffer of at most BUFFERSIZE bytes. The
                // IOException aborts the whole archive, not just this entry.
                if (cancelled) {
                    throw new IOException();
                }
            }
            zos.flush();
            zos.closeEntry();
            fin.close();
            fin = null;
        }
        finally {
            if (fin != null) {
                fin.close();
            }
        }

        // amount counts written entries. Listeners get the running count as text after each file.
        amount++;
        notifyOnStarted(file, String.valueOf(amount));
    }

    /**
     * Adds a folder to the compressed generated file.
     * 
     * @param zos Stream holding the compressed file.
     * @param folder The folder to process.
     * @param rootFolder The folder the entry names are relative to.
     * @param buffer Temp buffer for accelerating the process.
     * @param level Current depth level.
     * @param depth Maximum depth, or a negative value for no limit.
     */
    protected void addFolder(ZipOutputStream zos, File folder, File rootFolder, byte[] buffer, long level, long depth) throws IOException {
        int read = -1;
        // listFiles returns null for a non-directory or on an I/O error, and then nothing is
        // added.
        File[] files = folder.listFiles();
        if (files != null) {
            if (files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];

                    // Anything that is not a regular file is treated as a folder to descend into.
                    // The hidden-entry rule is not applied to it.
                    if (file.isFile()) {
                        if (file.isHidden()
                                && hiddenEntry != null
                                && hiddenEntry.equalsIgnoreCase("ignore")) {
                            continue;
                        }
                        if (!isAllowed(file)) {
                            if (this.filesSkipped != null) {
                                this.filesSkipped.add(file);
                            }
                            continue;
                        }

                        BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
                        try {

                            // Example: root "/home/u/docs" and file "/home/u/docs/a/b.txt" give
                            // "a/b.txt". The +1 drops the separator. After any renaming the entry
                            // becomes "docs/a/b.txt".
                            String entryName = file.getAbsolutePath();

                            String folderName = rootFolder.getAbsolutePath();
                            entryName = entryName.substring(folderName.length() + 1);
                        
                            // The template sees only the path relative to the root, before the root's
                            // name is prefixed.
                            if (template != null) {
                                String newEntryName = ((AbstractTransferController) this.controller).rename(entryName, template, 0);
                                if (!newEntryName.equals(entryName)) {
                                    amountRenamed++;
                                }
                                entryName = newEntryName;
                            }
                            entryName = rootFolder.getName() + "/" + entryName;

                            // to manage folders ...
                            entryName = entryName.replace('\\', '/');

                            ZipEntry entry = new ZipEntry(entryName);
                            zos.putNextEntry(entry);
                            while ((read = bin.read(buffer)) != -1) {
                                zos.write(buffer, 0, read);
                                if (cancelled) {
                                    throw new IOException();
                                }
                            }
                            zos.flush();
                            zos.closeEntry();
                            bin.close();
                            bin = null;
                        }
                        finally {
                            if (bin != null) {
                                bin.close();
                            }
                        }

                        amount++;
                        notifyOnStarted(file, String.valueOf(amount));
                    }
                    else {
                        // Direct children of the root are at level 0. A subfolder is entered only
                        // if level+1 <= depth, so depth 0 keeps only files directly in the root. A
                        // negative depth means no limit.
                        if (depth > -1) {
                            if ((level + 1) <= depth) {
                                addFolder(zos, file, rootFolder, buffer, level + 1, depth);
                            }
                        }
                        else {
                            addFolder(zos, file, rootFolder, buffer, level + 1, depth);
                        }
                    }
                }
            }
            else {
                // An empty folder becomes an entry ending in "/", such as "docs/a/", or "docs/"
                // for an empty root. Here the template sees the full name, including the root and
                // the trailing slash.
                String entryName = folder.getAbsolutePath();
                String folderName = rootFolder.getAbsolutePath();
                if (entryName.length() > folderName.length()) {
                    entryName = entryName.substring(folderName.length() + 1) + "/";
                    entryName = rootFolder.getName() + "/" + entryName;
                }
                else {
                    entryName = rootFolder.getName() + "/";
                }

                entryName = entryName.replace('\\', '/');

                if (template != null) {
                    String newEntryName = ((AbstractTransferController) this.controller).rename(entryName, template, 0);
                    if (!newEntryName.equals(entryName)) {
                        amountRenamed++;
                    }
                    entryName = newEntryName;
                }
                ZipEntry entry = new ZipEntry(entryName);
                zos.putNextEntry(entry);
                zos.closeEntry();
            }
        }
    }
    
    /**
     * Cancels the running compression.
     *
     */
    public void cancel() {
        // This only sets a flag. The running compression stops at its next buffer check.
        this.cancelled = true;
    }
    
    /**
     * Notifies the registered listeners that a compression operation is starting.
     * 
     * @param input The source of the operation.
     * @param txt Text to associate to the notification.
     */
    protected void notifyOnStarting(Object input, String txt) {
        // Each notifier does nothing when the controller or its listener list is null.
        if (controller != null) {
            List listeners = controller.getFilterListeners();
            if (listeners != null) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    FilterListener lst = (FilterListener) it.next();
                    lst.filterStarting(input, txt, this);
                }
            }
        }
    }

    /**
     * Notifies the registered listeners that a file has been processed.
     * 
     * @param input The source of the operation.
     * @param txt Text to associate to the notification.
     */
    protected void notifyOnStarted(File input, String txt) {
        // Despite the name, this fires after each file entry has been fully written.
        if (controller != null) {
            List listeners = controller.getFilterListeners();
            if (listeners != null) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    FilterListener lst = (FilterListener) it.next();
                    lst.filterStarted(input, txt, this);
                }
            }
        }
    }
    
    /**
     * Notifies the registered listeners that the compression succeeded.
     * 
     * @param output The output of the filter.
     * @param txt Text to associate to the notification.
     */
    protected void notifyOnComplete(File output, String txt) {
        if (controller != null) {
            List listeners = controller.getFilterListeners();
            if (listeners != null) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    FilterListener lst = (FilterListener) it.next();
                    lst.filterCompleted(output, txt);
                }
            }
        }
    }
    
    /**
     * Notifies the registered listeners that the compression failed.
     * 
     * @param e The exception thrown.
     */
    protected void notifyOnFail(ClientException e) {
        if (controller != null) {
            List listeners = controller.getFilterListeners();
            if (listeners != null) {
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    FilterListener lst = (FilterListener) it.next();
                    lst.filterFailed(e);
                }
            }
        }
    }
    
    /**
     * Checks whether a file can be added to the compressed archive.
     * 
     * @param file The file to check.
     * @return true if the file can be added to the compressed archive.
     * @throws IOException if an error occurs while accesing the file.
     */
    protected boolean isAllowed(File file) throws IOException {
        boolean ret = false;
        
        try {
            // A ClientException from the controller counts as not allowed. The file is recorded as
            // skipped and the error is logged.
            ret = ((AbstractTransferController) this.controller).isAllowed(file);
        }
        catch (ClientException e) {
            if (this.filesSkipped != null) {
                this.filesSkipped.add(file);
            }
            log.error(e);
        }
        
        return ret;
    }
    
    /**
     * Turns a list into a string, which is useful for serializing a list.
     * 
     * @param list A list of {@link File}.
     * @return The serialized version of the list, that is a string composed of files separated by |.
     */
    protected String serializeList(List list) {
        // Example: "C:\a.txt" and "/tmp/b" give "C:/a.txt|/tmp/b". A null or empty list gives "".
        StringBuffer sb = new StringBuffer();
        if (list != null
                && list.size() > 0) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                File file = (File) it.next();
                String path = file.getAbsolutePath();
                path = path.replace('\\', '/');
                sb.append(path);
                if (it.hasNext()) {
                    sb.append("|");
                }
            }
        }
        return sb.toString();
    }
}
