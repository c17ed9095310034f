/*
 * Static pass-throughs to the intradoc Log, one for each severity. The overloads that take a
 * Throwable append only its message after a colon, not the stack trace, and call getMessage on it,
 * so a null Throwable throws NullPointerException.
 */
package com.torletec.utils.stellent.embedded;

import intradoc.common.Log;

public class FWLog {

    public static void info(final String message) {

        Log.info(message);
    }

    public static void warn(final String message) {

        Log.warn(message);
    }

    public static void error(final String message) {

        Log.error(message);
    }

    public static void error(final String message, final Throwable throwable) {

        Log.error(message + " : " + throwable.getMessage()); //$NON-NLS-1$
    }

    public static void fatal(final String message) {

        Log.fatal(message);
    }

    public static void fatal(final String message, final Throwable throwable) {

        Log.fatal(message + " : " + throwable.getMessage()); //$NON-NLS-1$
    }

}
