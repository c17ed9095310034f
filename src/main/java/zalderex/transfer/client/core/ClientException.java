package zalderex.transfer.client.core;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * General exception used across the transfer component.
 *   
 */
public class ClientException extends Exception {

    /**
     * These constants are message texts.
     */
    public static final String TRANSFERFAILED = "Transfer failed";

    public static final String INVALIDCREDENTIALS = "Invalid credentials";

    public static final String CANNOTCHANGEDIR = "Cannot change directory";

    public static final String CANNOTMAKEDIR = "Cannot make directory";

    public static final String CONNECTIONDENIED = "Connection denied";

    public static final String SERVERERROR = "server error";

    public static final String DIRNOTALLOWED = "directories not allowed";

    public static final String SIZENOTALLOWED = "max size exceeded";

    public static final String FULLSIZENOTALLOWED = "full max size exceeded";

    public static final String ZIPSIZENOTALLOWED = "compressed max size exceeded";

    public static final String MINSIZENOTALLOWED = "min size no reached";

    public static final String EXTNOTALLOWED = "extension not allowed";

    public static final String HIDDENNOTALLOWED = "hidden file not allowed";

    public static final String TOOMANYFILES = "max files exceeded";

    public static final String OVERWRITENOTALLOWED = "overwrite not allowed";

    public static final String CANNOTCREATEARCHIVE = "Cannot create archive";

    public static final String CANNOTACCESSLOCALFOLDER = "Cannot access local folder";

    public static final String NOTIMPLEMENTED = "Not implemented";

    /** Cause exception. */
    private Throwable cause = null;

    /** Extended message. */
    private String ext = null;

    /**
     * Default constructor.
     */
    public ClientException() {
        super();
    }
    
    /**
     * Default constructor.
     * @param msg Message to be associated to this exception.
     * @param ext Text associated to this exception.
     */
    public ClientException(String msg, String ext) {
        super(msg);
        this.ext = ext;
    }

    /**
     * Default constructor.
     * @param msg Message to be associated to this exception.
     */
    public ClientException(String msg) {
        super(msg);
    }
    
    /**
     * Default constructor.
     * 
     * @param cause Cause for this exception.
     */
    public ClientException(Throwable cause) {
        // The cause is kept in this class's own field and is not passed to the superclass.
        // getCause and printStackTrace read it from here, and getMessage falls back to it because
        // no message is set.
        this.cause = cause;
    }
    
    /**
     * Default constructor.
     * 
     * @param msg Message to be associated to this exception.
     * @param cause Cause for this exception.
     */
    public ClientException(String msg, Throwable cause) {
        super(msg);
        this.cause = cause;
    }

    /**
     * Returns the cause exception.
     * 
     * @return The cause exception.
     */
    public Throwable getCause() {
        return cause;
    }
    
    /**
     * Returns the extended message.
     * 
     * @return The extended message.
     */
    public String getExtMessage() {
        return ext;
    }
    
    /**
     * Returns the exception message.
     * 
     * @return The exception message.
     */
    public String getMessage() {
        // Order: this exception's own message, then the cause's toString, otherwise null.
        if (super.getMessage() != null) {
            return super.getMessage();
        }
        if (cause != null) {
            return cause.toString();
        }
        return null;
    }
    
    /**
     * Prints the strack trace.
     * 
     */
    public void printStackTrace() {
        printStackTrace(System.err);
    }

    /**
     * Prints the strack trace.
     * 
     * @param out The stream where the stack trace will be sent.
     */
    public void printStackTrace(PrintStream out) {
        // Locking the stream keeps concurrent traces from interleaving. The writer does not
        // autoflush.
        synchronized (out) {
            PrintWriter pw = new PrintWriter(out, false);
            printStackTrace(pw);
            // Flush the PrintWriter before it's GC'ed. 
            pw.flush();
        }
    }

    /**
     * Prints the strack trace.
     * 
     * @param out The stream where the stack trace will be sent.
     */
    public void printStackTrace(PrintWriter out) {
        // With a cause only the cause's trace is printed. Without one this exception's own trace
        // is printed.
        if (cause != null) {
            cause.printStackTrace(out);
        } else {
            super.printStackTrace(out);
        }
    }

}
