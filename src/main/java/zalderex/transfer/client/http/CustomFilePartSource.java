package zalderex.transfer.client.http;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import zalderex.transfer.client.core.TriggeredInputStream;
import zalderex.transfer.client.util.Conf;

import org.apache.commons.httpclient.methods.multipart.PartSource;

/**
 * Example of PartSource implementation allowing to add progress listening
 */
public class CustomFilePartSource implements PartSource {

    /**
     * Set this static var to true if you want to send fullpath with filename<BR>
     * <B>Warning: </B>altfilename is ignored if you set this to true
     */
    public static boolean FULLNAME = false;

    /** File part file. */
    private File file = null;

    /** File part file name. */
    private String fileName = null;

    /** Alternate file name. */
    private String altfileName = null;

    /** File full path. */
    private String fullName = null;

    /** Listener for status and progression. */
    private List listeners = null;

    /** Current input stream. */
    private InputStream in = null;

    /** Resume offset. */
    private long offset = -1;

    /** Maximum Bytes to transfer. */
    private long maxlength = -1;

    private Conf conf = null;

    /**
     * CustomFilePartSource Constructor.
     *
     * @param file the file for this part source
     * @param listeners listener for status and progression
     * @param altfilename an alternate filename for uploaded file
     * @param resumeoffset offset from where transfer must start
     * @param maxlength Maximum Bytes to transfer.
     * @param cnf config used to create the triggered input stream, may be null
     * @throws FileNotFoundException if the file was not found
     */
    public CustomFilePartSource(File file, List listeners, String altfilename,
                                final long resumeoffset, final long maxlength, final Conf cnf)
            throws FileNotFoundException {
        this.in = null;
        this.file = file;
        this.listeners = listeners;
        this.conf = cnf;
        // A null file is allowed. It leaves every name null, so getLength() is 0, the stream is
        // empty and the name is "noname" (or the full name when FULLNAME is set).
        if (file != null) {
            if (!file.isFile()) {
                throw new FileNotFoundException("Not a file");
            }
            if (!file.canRead()) {
                throw new FileNotFoundException("File is not readable.");
            }
            this.fileName = file.getName();
            this.fullName = file.getAbsolutePath();
            this.altfileName = altfilename;
            this.offset = resumeoffset;
            this.maxlength = maxlength;
        }
    }

    /**
     * CustomFilePartSource Constructor.
     * @param file the file for this part source
     * @param listeners listener for status and progression
     * @param altfilename an alternate filename for uploaded file
     * @param resumeoffset offset from where transfer must start
     * @throws FileNotFoundException if the file was not found
     */
    public CustomFilePartSource(File file, List listeners, String altfilename, final long resumeoffset)
            throws FileNotFoundException {
        this(file, listeners, altfilename, resumeoffset, -1, null);
    }

    /**
     * CustomFilePartSource Constructor.
     * @param file the file for this part source
     * @param listeners listener for status and progression
     * @param altfilename an alternate filename for uploaded file
     * @throws FileNotFoundException if the file was not found
     */
    public CustomFilePartSource(File file, List listeners, String altfilename)
            throws FileNotFoundException {
        this(file, listeners, altfilename, -1);
    }

    /**
     * CustomFilePartSource Constructor.
     * @param file the file for this part source
     * @param listeners listener for status and progression
     * @throws FileNotFoundException if the file was not found
     */
    public CustomFilePartSource(File file, List listeners)
            throws FileNotFoundException {
        this(file, listeners, null);
    }

    /**
     * CustomFilePartSource Constructor.
     * @param fileName the file name for this part source
     * @param file the file for this part source
     * @throws FileNotFoundException if the file was not found
     */
    public CustomFilePartSource(String fileName, File file) throws FileNotFoundException {
        this(file, null);
        // Replaces the file's own name. The alternate name is null here, so this name is sent
        // unless FULLNAME is set.
        if (fileName != null) {
            this.fileName = fileName;
        }
    }

    /**
     * @see PartSource#getLength()
     */
    public long getLength() {
        if (this.file != null) {
            long size = this.file.length();
            // An offset at or past the end of the file is ignored, so the whole file counts.
            // Example: size 1000, offset 400 gives 600, and with maxlength 500 it gives 500.
            if (offset > 0 && offset < size) {
                size = size - offset;
            }
            if (maxlength > 0 && size > maxlength) {
                size = maxlength;
            }
            return size;
        } else {
            return 0;
        }
    }

    /**
     * @see PartSource#getFileName()
     */
    public String getFileName() {
        // FULLNAME is static, so it affects every instance, and it wins over the alternate name.
        if (FULLNAME) {
            return (this.fullName == null) ? "noname" : this.fullName;
        }
        if (this.altfileName != null) {
            return this.altfileName;
        } else {
            return (this.fileName == null) ? "noname" : this.fileName;
        }
    }

    /**
     * @see PartSource#createInputStream()
     */
    public InputStream createInputStream() throws IOException {
        if (this.file != null) {
            if (conf != null) {
                // Each call opens a new FileInputStream and replaces the field, so close() only
                // closes the stream from the latest call.
                this.in = conf.getTriggeredInputStream(new FileInputStream(this.file), listeners);
            } else {
                this.in = new TriggeredInputStream(new FileInputStream(this.file), listeners);
            }
            ((TriggeredInputStream)in).setMaxlength(maxlength);
            // This uses the same offset condition as getLength(), so the bytes read match the
            // declared length.
            if (offset > 0 && offset < this.file.length()) {
                this.in.skip(offset);
            }
        } else {
            // An empty stream keeps a part without a file consistent with its length of 0.
            this.in = new ByteArrayInputStream(new byte[] {});
        }
        return this.in;
    }

    /**
     * Closes the current input stream.
     * @throws IOException if an I/O error occurs
     */
    public void close() throws IOException {
        if (this.in != null) {
            this.in.close();
        }
    }
}
