package com.torletec.utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.regexp.RE;

/**
 * Log4j methods in a static wrapper.  The logger used for each call
 * is named after the calling class, which is found by matching the
 * stack trace of a new Throwable.
 */
public class Log {

   /** The system property naming the log4j config file */
	public static final String LOG_PROPERTY_NAME = "ECS_LOG_CONFIG_LOCATION";

	/** The default name of the property file */
	private static final String LOG_DEFAULT_NAME = "log4j.properties";

	/** Stack trace patterns used to find the calling class */
	private static final String RE_CALLING_CLASS = "[^\\n]*\\n[^\\n]*\\n\\s*at\\s*";
	/**
	 * RE_CALLING_CLASS skips two lines of the printed trace, the "java.lang.Throwable" header and
	 * the Log method's own frame, and the next "at". This group then captures the caller's frame up
	 * to any space, e.g. "com.foo.Bar.run(Bar.java:12)" or "com.foo.Bar.run(Unknown".
	 */
	private static final String RE_CALLING_CLASS_PAREN = "(\\S*)";
	/**
	 * Each copy skips the rest of one more frame line and its "at", so the capture moves one stack
	 * level further out.
	 */
	private static final String RE_NEXT_CLASS = "[^\\n]*\\n\\s*at\\s*";

	/** Log ids keyed by thread name */
	private static Hashtable threadIds = new Hashtable();

	static {
		// Runs once, when Log is first initialised, so later changes to the system property are
		// not seen; only the file's contents are re-read, by configureAndWatch below.
		String f = System.getProperty(Log.LOG_PROPERTY_NAME);
		if (f == null || f.length() == 0) {
	        f = Log.LOG_DEFAULT_NAME;
	        System.out.println("ECSBaseUtils WARNING: " + Log.LOG_PROPERTY_NAME + " system parameter not specified, attempting to use default logger config file " + f);
		}

		// Separators are reduced to single forward slashes before the platform step, e.g.
		// "conf\log4j.properties" and "conf//log4j.properties" both become
		// "conf/log4j.properties".
		f = f.replaceAll("\\\\","/");
		f = f.replaceAll("/++", "/");
		if (File.separatorChar == '\\') {
			f = f.replaceAll("/","\\\\");
		}

		// Stays "[File not found]" when the file is missing or its canonical path cannot be
		// formed. A missing file also prints every system property to standard out.
		String resolved = " [File not found]";
		try {
			File file = new File(f);
			if (file.exists()) {
				resolved = " [" + file.getCanonicalPath() + "]";
			} else {
				System.out.println(System.getProperties().toString());
			}
		} catch (IOException e){}
		System.out.println("ECSBaseUtils: Using log4j config file " + f + resolved);

		// Configuration goes ahead even when the file was not found; log4j keeps polling the path
		// and re-reads the file when it changes.
		PropertyConfigurator.configureAndWatch(f);
	}

	/**
	 * Stops class instantiation
	 */
	private Log() {}

    /**
     * Formulates the RegExp object to return the name of the class that
     * called the logging method, taken from the stack trace of the
     * given Throwable.
     *
     * @param t the Throwable object to find the callee name from
     * @return the callee class name
     */
    private static String getCallingClass(Throwable t) {
    	return getCallingClass(t, 0);
    }

    /**
     * Formulates the RegExp object to return the name of the class that
     * called the logging method, taken from the stack trace of the
     * given Throwable.
     *
     * This version method of getCallingClass allows the calling class to specify how many
     * levels of nesting above itself it wants the calling class name to come from.
     *
     * @param t the Throwable object to find the callee name from
     * @param level the number of levels of nesting above do determine the name
     * @return the callee class name
     */
    private static String getCallingClass(Throwable t, int level) {
    	// t must be created inside the public Log method itself, because the patterns assume
    	// exactly one Log frame at the top of the trace. Negative levels behave like 0, since the
    	// loop does not run.
    	RE re = null;
       	StringWriter sw = new StringWriter();
       	String cName = null;
    	try {
    		t.printStackTrace(new PrintWriter(sw));
		    // Work out which level to go to in the error stack,
		    // using the level passed in (if any)
    		if (level != 0) {
    			// Level n appends n RE_NEXT_CLASS pairs, so level 1 captures the frame of the
    			// caller's caller.
    			String pattern = RE_CALLING_CLASS;
    			for (int i = 0;i < level; i++) {
    				pattern = pattern + RE_NEXT_CLASS;
    			}
    			pattern = pattern + RE_CALLING_CLASS_PAREN;
    			re = new RE(pattern);
    		} else {
	    		re = new RE(RE_CALLING_CLASS + RE_CALLING_CLASS_PAREN);
    		}

    		re.match(sw.toString());
	    	String s = re.getParen(1);

	    	// A missing capture, e.g. from a level deeper than the stack, yields the placeholder
	    	// name below.
	    	if (s != null && s.length() != 0) {
		    	re = null;
		    	// Constructors and static initialisers print as "<init>" and "<clinit>", so their
		    	// method part starts with '<' rather than a word character and needs its own
		    	// pattern.
		    	if (s.indexOf('<') != -1) {
		    		re = new RE("(\\S*)" + "\\." + "(\\w*\\<.*)$");
		    	} else {
		    		re = new RE("(\\S*)" + "\\." + "(\\w*\\(.*)$");
		    	}
		    	// The greedy (\S*) backs off to the last dot before the method name. For
		    	// "com.foo.Bar.run(Bar.java:12)" this gives "com.foo.Bar"; the dot in the file
		    	// name is passed over because "java" is not followed by "(".
		    	re.match(s);
		    	cName = re.getParen(1);
			    // Nested and anonymous classes log under their outer class, e.g. "com.foo.Bar$1"
			    // becomes "com.foo.Bar".
			    if (cName.indexOf('$') != -1) {
			    	cName = cName.substring(0, cName.indexOf('$'));
			    }
			} else {
				cName = "NO CALLING CALLING CLASS";
			}

    	} catch (Exception ex) {
               // Any failure ends here, including a null cName when the second pattern does not
               // match. The finally block then supplies a fixed name, so the logger lookup still
               // gets a non-null name.
               System.out.println("Log class unable to log. " + t.getMessage());
               t.printStackTrace();
    	} finally {
    		if (cName == null) {
    			cName = "CANNOT FORM CLASS NAME";
    		}
    	}

    	return cName;
    }



/* ========= LOGGING STUFF ========= */

    /**
     * Sets the thread id to append to all subsequent logging messages
     * using the calling thread
     *
     * @param id the id to use for log output
     */
    public static void setThreadId(String id) {
    	// Ids are keyed by thread name rather than by Thread object. Threads with the same name
    	// share one id, and a reused thread keeps its id until it is replaced or removed.
    	// Hashtable rejects a null id with a NullPointerException.
    	threadIds.put(Thread.currentThread().getName(), id);
    }

    /**
     * Removes the thread id to append to all subsequent logging messages
     * from the HashTable
     */
    public static void removeThreadId() {
    	// Call this on the same thread that set the id, because the entry otherwise stays for that
    	// thread name.
    	threadIds.remove(Thread.currentThread().getName());
    }

    /**
     * Wrapper for the Logger.debug method in Log4j
     *
     * @param msg the message to log
     */
    public static void debug(String msg) {
        // Creating the Throwable here, in the public method, fixes the frame count that
        // getCallingClass relies on. Moving it into a shared helper would shift every caller name
        // by one level.
        Logger l = Logger.getLogger(getCallingClass(new Throwable()));
        l.debug(getMsg(msg));
    }

    /**
     * Wrapper for the Logger.debug method in Log4j
     *
     * @param msg the message to log
     * @param t the exception to log
     */
    public static void debug(String msg, Throwable t) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable()));
        // Messages logged with a Throwable are passed straight through, without the thread id
        // prefix that getMsg adds.
        l.debug(msg, t);
    }

    /**
     * Wrapper for the Logger.debug method in Log4j.
     * This method searches through the exception
     * stack to a specified level to get the name
     * of the calling class.
     *
     * @param msg the message to log
     * @param level the level in the exception stack to search to
     */
    public static void debug(String msg, int level) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable(), level));
        l.debug(getMsg(msg));
    }

    /**
     * Wrapper for the Logger.debug method in Log4j.
     * This method searches through the exception
     * stack to a specified level to get the name
     * of the calling class.
     *
     * @param msg the message to log
     * @param t the exception to log
     * @param level the level in the exception stack to search to
     */
    public static void debug(String msg, Throwable t, int level) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable(), level));
        l.debug(msg, t);
    }

    /**
     * Wrapper for the Logger.debug method in Log4j
     *
     * @param msg the message to log
     * @param ndc the ndc to use for this logging statement
     */
    public static void debug(String msg, String ndc) {
        // The NDC value applies to this statement only. It is pushed before logging and popped
        // straight after, so the caller's stack is left as it was.
        lpush(ndc);
        Logger l = Logger.getLogger(getCallingClass(new Throwable()));
        l.debug(getMsg(msg));
        lpop();
    }

    /**
     * Wrapper for the Logger.info method in Log4j
     *
     * @param msg the message to log
     */
    public static void info(String msg) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable()));
        l.info(getMsg(msg));
    }

    /**
     * Wrapper for the Logger.info method in Log4j.
     * This method searches through the exception
     * stack to a specified level to get the name
     * of the calling class.
     *
     * @param msg the message to log
     * @param level the level in the exception stack to search to
     */
    public static void info(String msg, int level) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable(), level));
        l.info(getMsg(msg));
    }

    /**
     * Wrapper for the Logger.info method in Log4j
     *
     * @param msg the message to log
     * @param ndc the ndc to use for this logging statement
     */
    public static void info(String msg, String ndc) {
        lpush(ndc);
        Logger l = Logger.getLogger(getCallingClass(new Throwable()));
        l.info(getMsg(msg));
        lpop();
    }

    /**
     * Wrapper for the Logger.info method in Log4j
     *
     * @param msg message to be logged
     * @param t exception to be logged
     */
    public static void info(String msg, Throwable t) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable()));
        l.info(msg, t);
    }

    /**
     * Wrapper for the Logger.info method in Log4j.
     * This method searches through the exception
     * stack to a specified level to get the name
     * of the calling class.
     *
     * @param msg the message to log
     * @param t the exception to log
     * @param level the level in the exception stack to search to
     */
    public static void info(String msg, Throwable t, int level) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable(), level));
        l.info(msg, t);
    }

    /**
     * Wrapper for the Logger.warn method in Log4j
     *
     * @param msg the message to log
     */
    public static void warn(String msg) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable()));
        l.warn(getMsg(msg));
    }

    /**
     * Wrapper for the Logger.warn method in Log4j.
     * This method searches through the exception
     * stack to a specified level to get the name
     * of the calling class.
     *
     * @param msg the message to log
     * @param level the level in the exception stack to search to
     */
    public static void warn(String msg, int level) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable(), level));
        l.warn(getMsg(msg));
    }

    /**
     * Wrapper for the Logger.warn method in Log4j
     *
     * @param msg message to be logged
     * @param t exception to be logged
     */
    public static void warn(String msg, Throwable t) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable()));
        l.warn(msg, t);
    }

    /**
     * Wrapper for the Logger.warn method in Log4j.
     * This method searches through the exception
     * stack to a specified level to get the name
     * of the calling class.
     *
     * @param msg the message to log
     * @param t the exception to log
     * @param level the level in the exception stack to search to
     */
    public static void warn(String msg, Throwable t, int level) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable(), level));
        l.warn(msg, t);
    }

    /**
     * Wrapper for the Logger.error method in Log4j
     *
     * @param msg the message to log
     */
    public static void error(String msg) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable()));
        l.error(getMsg(msg));
    }

    /**
     * Wrapper for the Logger.error method in Log4j.
     * This method searches through the exception
     * stack to a specified level to get the name
     * of the calling class.
     *
     * @param msg the message to log
     * @param level the level in the exception stack to search to
     */
    public static void error(String msg, int level) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable(), level));
        l.error(getMsg(msg));
    }

    /**
     * Wrapper for the Logger.error method in Log4j
     *
     * @param msg the message to log
     * @param t the exception to log
     */
    public static void error(String msg, Throwable t) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable()));
        l.error(msg, t);
    }

    /**
     * Wrapper for the Logger.error method in Log4j.
     * This method searches through the exception
     * stack to a specified level to get the name
     * of the calling class.
     *
     * @param msg the message to log
     * @param t the exception to log
     * @param level the level in the exception stack to search to
     */
    public static void error(String msg, Throwable t, int level) {
        Logger l = Logger.getLogger(getCallingClass(new Throwable(), level));
        l.error(msg, t);
    }

    /**
     * Wrapper for the Logger.error method in Log4j
     *
     * @param msg the message to log
     * @param t the exception to log
     * @param ndc the ndc to use for this logging statement
     */
    public static void error(String msg, Throwable t, String ndc) {
        lpush(ndc);
        Logger l = Logger.getLogger(getCallingClass(new Throwable()));
        l.error(msg, t);
        lpop();
    }

    /**
     * Wrapper for the Logger.error method in Log4j
     *
     * @param msg the message to log
     * @param ndc the ndc to use for this logging statement
     */
    public static void error(String msg, String ndc) {
        lpush(ndc);
        Logger l = Logger.getLogger(getCallingClass(new Throwable()));
        l.error(getMsg(msg));
        lpop();
    }

    /**
     * This is a short method that saves having to use the long method
     * name in code.
     *
     * @param val the value to push onto the stack
     */
    public static void lpush(String val) {
        // NDC stacks are per thread, so every push needs a matching lpop or doHouseKeeping on the
        // same thread.
        NDC.push(val);
    }

    /**
     * This is a short method that saves having to use the long method
     * name in code.  This code pops the last value from the stack.
     */
    public static void lpop() {
        NDC.pop();
    }

    /**
     * This is a short method that saves having to use the long method
     * name in code.  The stack is fully removed and can only be used
     * once (unless pushed onto the stack again)
     */
    public static void doHouseKeeping() {
        // Drops the whole NDC stack of the current thread, not just the top entry.
        NDC.remove();
    }

    /**
     * Determines the log message for the logging statement, determines
     * if the prefix with the threadid should be used.
     *
     * @param msg the message the log
     *
     * @return the value to log
     */
    private static String getMsg(String msg) {
    	// Once any thread has an id, every message from every thread is prefixed; a thread without
    	// an id gets "[null] ".
    	if (threadIds.size() == 0) {
    		return msg;
    	} else {
    		return "[" + threadIds.get(Thread.currentThread().getName()) + "] " + msg;
    	}
    }

}
