package com.garmevik.util;

import com.garmevik.uAccess.AppMode;

import java.util.ArrayList;

/*
 * This class outputs log data to the log. All access to the log data goes through
 * this class. Only this class accesses the Android-specific code for the Log.d, Log.e, etc.
 * methods.
 */
public class Logger {

    /**
     * Read once when Logger is initialized; later AppMode changes are not seen.
     */
    private static boolean errorsAlwaysLogged = AppMode.isDebugOrDemo();
    private static boolean warningsAlwaysLogged = AppMode.isDebug();

    // These are lists of fully qualified class and method names of code for which
    // logging is enabled. The names are taken from the AppMode class.

    private static ArrayList allowedClassNames = loadAllowedClasses();
    /**
     * Both lists are built during class initialization and only read afterwards. An empty list
     * allows every caller.
     */
    private static ArrayList allowedMethodNames = loadAllowedMethods();

    /**
     * Each entry is also reported through android.util.Log directly, bypassing these filters.
     * Duplicates are dropped by a linear indexOf.
     */
    private static ArrayList loadAllowedClasses() {
        final String prefix = "Log";

        ArrayList classNames = new ArrayList();
        Class[] c = AppMode.getTestClasses();
        // Add all of the class names to the list.
        if (c != null) {
            for (Class cl : c ) {

                // Add the classes fully qualified name.
                String className = cl.getName();

                // add the class name to the list once.
                if (classNames.indexOf(className) == -1) {
                    classNames.add(className);
                }
                android.util.Log.i(prefix, "Allowing class [" + className + "] to log messages.");
            }
        }
        return classNames;
    }

    /**
     * A null declaringClass throws during class initialization, after which Logger cannot be used.
     */
    private static ArrayList loadAllowedMethods() {
        final String prefix = "Log";

        ArrayList methodNames = new ArrayList();

        // Add all of the method names to the list.
        MethodFilterEntry mfe[] = AppMode.getTestModules();
        if (mfe != null) {
            for (MethodFilterEntry e : mfe ) {

                // Add the methods fully qualified name.
                Class methodClass = e.declaringClass;
                String className = methodClass.getName();
                String methodName = e.methodName;
                String fullDotName = className + "." + methodName;

                // add the method name to the list once.
                if (methodNames.indexOf(fullDotName) == -1) {
                    methodNames.add(fullDotName);
                }
                android.util.Log.i(prefix, "Allowing method [" + fullDotName + "] to log messages.");
            }
        }
        return methodNames;
    }

    // This function determines if messages should be logged for the calling code.
    // It is called by the Logging functions. It compares the class of the caller against the
    // set of classes in which logging is enabled.
    private static boolean isCallerClassAllowed() {
        // Index 4 holds only while exactly one Logger method sits between this method and the
        // caller. Wrapping a log call in another Logger method shifts the frame and checks the
        // wrong class.
        boolean allowed = false;
        // If no classes were found, then log statements are allowed for all classes.
        if (allowedClassNames.isEmpty()) {
            allowed = true;
        } else {

            // Element 4 is the code that called the logging method.
            StackTraceElement[] stes = Thread.currentThread().getStackTrace();
            StackTraceElement ste = stes[4];
            // Called from.
            String className = ste.getClassName();
            if (allowedClassNames.indexOf(className) != -1) {
                allowed = true;
            }
        }
        return allowed;
    }

    // Compares the containing method of the caller against the set of methods
    // in which logging is enabled.
    private static boolean isCallerMethodAllowed() {
        boolean allowed = false;
        // If no methods were found, then log statements are allowed for all methods.
        if (allowedMethodNames.isEmpty()) {
            allowed = true;
        } else {

            // Element 4 is the code that called the logging method.
            StackTraceElement[] stes = Thread.currentThread().getStackTrace();
            // Same fixed depth as isCallerClassAllowed: an extra Logger frame makes this compare
            // the wrong method.
            StackTraceElement ste = stes[4];
            // Called from.
            String className = ste.getClassName();
            String methodName = ste.getMethodName();
            String dotMethodName = className + "." + methodName;
            if (allowedMethodNames.indexOf(dotMethodName) != -1) {
                allowed = true;
            }
        }
        return allowed;
    }

    public static void logThreadId() {
        // Runs only in developer debug mode. The caller's class is checked here, where element 4
        // is the method that called logThreadId.
        if (AppMode.isDeveloperDebug() && isCallerClassAllowed()) {
            StackTraceElement[] stes = Thread.currentThread().getStackTrace();
            // Element 3 is the method that called logThreadId.

            StackTraceElement ste3 = stes[3];

            android.util.Log.i("Thread", ste3.getClassName() + "." + ste3.getMethodName()
                    + " is running on TID=" + Long.toString(Thread.currentThread().getId()));
        }
    }

    /**
     * This method outputs a debug message level log statement.
     * This message cannot be seen by a client user.
     *
     * @param _prefix  A name for the source of the log message.
     * @param _msg     The message to be logged.
     */
    public static void debug(String _prefix, String _msg) {
        // Debug and info are suppressed in client demo and in release whatever the allow lists
        // hold.
        if (isCallerClassAllowed() && AppMode.isNotClientDemo() && AppMode.isNotRelease()) {
            android.util.Log.d(_prefix, _msg);
        }
    }

    /**
     * This method outputs a debug message level log statement.
     * This message cannot be seen by a client user.
     *
     * @param _prefix  A name for the source of the log message.
     * @param _msg     The messages to be logged, concatenated.
     */
    public static void debug(String _prefix, String ... _msg) {
        if (isCallerClassAllowed() && AppMode.isNotClientDemo() && AppMode.isNotRelease()) {
            // Concatenate all of the messages into a single string.
            String msg = null;

            // A lone argument is used as is, so a single null reaches Log unchanged. With two or
            // more, null parts become "{null}": ("a", null, "b") logs "a{null}b". No arguments
            // logs an empty message.
            if (_msg.length == 1) {
                msg = _msg[0];
            } else {
                StringBuilder sb = new StringBuilder();
                for (String m : _msg) {
                    if (m == null) {
                        sb.append("{null}");
                    } else {
                        sb.append(m);
                    }
                }
                msg = sb.toString();
            }
            android.util.Log.d(_prefix, msg);
        }
    }

    /**
     * This method outputs a debug message level log statement.
     * This message cannot be seen by a client user.
     * @param _prefix     A name for the source of the log message.
     * @param _msg        The message to be logged.
     * @param _throwable  The throwable to be logged with the message.
     */
    public static void debug(String _prefix, String _msg, Throwable _throwable) {
        if (isCallerClassAllowed() && AppMode.isNotClientDemo() && AppMode.isNotRelease()) {
            android.util.Log.d(_prefix, _msg, _throwable);
        }
    }

    /**
     * This method outputs an info level log statement.
     * This message cannot be seen by a client user.
     *
     * @param _prefix  A name for the source of the log message.
     * @param _msg     The message to be logged.
     */
    public static void info(String _prefix, String _msg) {
        // Only this overload also accepts callers from the method list; every other info and debug
        // overload checks the class list alone.
        if ((isCallerClassAllowed() || isCallerMethodAllowed()) && AppMode.isNotClientDemo() && AppMode.isNotRelease()) {
            android.util.Log.i(_prefix, _msg);
        }
    }

    /**
     * This method outputs an info level log statement.
     * This message cannot be seen by a client user.
     *
     * @param _prefix  A name for the source of the log message.
     * @param _msg     The messages to be logged, concatenated.
     */
    public static void info(String _prefix, String ... _msg) {
        if (isCallerClassAllowed() && AppMode.isNotClientDemo() && AppMode.isNotRelease()) {
            // Concatenate all of the messages into a single string.
            String msg = null;

            if (_msg.length == 1) {
                msg = _msg[0];
            } else {
                StringBuilder sb = new StringBuilder();
                for (String m : _msg) {
                    if (m == null) {
                        sb.append("{null}");
                    } else {
                        sb.append(m);
                    }
                }
                msg = sb.toString();
            }
            android.util.Log.i(_prefix, msg);
        }
    }

    /**
     * This method outputs an info level log statement.
     * This message cannot be seen by a client user.
     * @param _prefix     A name for the source of the log message.
     * @param _msg        The message to be logged.
     * @param _throwable  The throwable to be logged with the message.
     */
    public static void info(String _prefix, String _msg, Throwable _throwable) {
        if (isCallerClassAllowed() && AppMode.isNotClientDemo() && AppMode.isNotRelease()) {
            android.util.Log.i(_prefix, _msg, _throwable);
        }
    }

    /**
     * This method outputs an warning level log statement.
     * This message can be seen by a client user.
     *
     * @param _prefix  A name for the source of the log message.
     * @param _msg     The message to be logged.
     */
    public static void warn(String _prefix, String _msg) {
        // Warnings are not suppressed in release. When warningsAlwaysLogged is true they skip both
        // the class filter and the client demo check.
        if ((isCallerClassAllowed() && AppMode.isNotClientDemo()) || warningsAlwaysLogged) {
            android.util.Log.w(_prefix, _msg);
        }
    }

    /**
     * This method outputs a warning level log statement.
     * This message can be seen by a client user.
     *
     * @param _prefix  A name for the source of the log message.
     * @param _msg     The messages to be logged, concatenated.
     */
    public static void warn(String _prefix, String ... _msg) {
        if ((isCallerClassAllowed() && AppMode.isNotClientDemo()) || warningsAlwaysLogged) {
            // Concatenate all of the messages into a single string.
            String msg = null;

            if (_msg.length == 1) {
                msg = _msg[0];
            } else {
                StringBuilder sb = new StringBuilder();
                for (String m : _msg) {
                    if (m == null) {
                        sb.append("{null}");
                    } else {
                        sb.append(m);
                    }
                }
                msg = sb.toString();
            }
            android.util.Log.w(_prefix, msg);
        }
    }

    /**
     * This method outputs an warning level log statement.
     * This message can be seen by a client user.
     * @param _prefix     A name for the source of the log message.
     * @param _msg        The message to be logged.
     * @param _throwable  The throwable to be logged with the message.
     */
    public static void warn(String _prefix, String _msg, Throwable _throwable) {
        if ((isCallerClassAllowed() && AppMode.isNotClientDemo()) || warningsAlwaysLogged) {
            android.util.Log.w(_prefix, _msg, _throwable);
        }
    }

    /**
     * This method outputs an error level log statement.
     * This message can be seen by a client user.
     *
     * @param _prefix  A name for the source of the log message.
     * @param _msg     The message to be logged.
     */
    public static void error(String _prefix, String _msg) {
        // Errors are not suppressed in release. When errorsAlwaysLogged is true they skip both the
        // class filter and the client demo check.
        if ((isCallerClassAllowed() && AppMode.isNotClientDemo()) || errorsAlwaysLogged) {
            android.util.Log.e(_prefix, _msg);
        }
    }

    /**
     * This method outputs an error level log statement.
     * This message can be seen by a client user.
     *
     * @param _prefix  A name for the source of the log message.
     * @param _msg     The messages to be logged, concatenated.
     */
    public static void error(String _prefix, String ... _msg) {
        if ((isCallerClassAllowed() && AppMode.isNotClientDemo()) || errorsAlwaysLogged) {
            // Concatenate all of the messages into a single string.
            String msg = null;

            if (_msg.length == 1) {
                msg = _msg[0];
            } else {
                StringBuilder sb = new StringBuilder();
                for (String m : _msg) {
                    if (m == null) {
                        sb.append("{null}");
                    } else {
                        sb.append(m);
                    }
                }
                msg = sb.toString();
            }
            android.util.Log.e(_prefix, msg);
        }
    }

    /**
     * This method outputs an error level log statement.
     * This message can be seen by a client user.
     * @param _prefix     A name for the source of the log message.
     * @param _msg        The message to be logged.
     * @param _throwable  The throwable to be logged with the message.
     */
    public static void error(String _prefix, String _msg, Throwable _throwable) {
        if ((isCallerClassAllowed() && AppMode.isNotClientDemo()) || errorsAlwaysLogged) {
            android.util.Log.e(_prefix, _msg, _throwable);
        }
    }

    /**
     * This method outputs an error level log statement.
     * This message can be seen by a client user.
     * @param _prefix     A name for the source of the log message.
     * @param _throwable  The throwable to be logged with the message.
     * @param _msg        The messages to be logged, concatenated.
     */
    public static void error(String _prefix, Throwable _throwable, String ... _msg) {
        // Messages are joined the same way as in the other varargs overloads; the throwable goes
        // to Log.e with the result.
        if ((isCallerClassAllowed() && AppMode.isNotClientDemo()) || errorsAlwaysLogged) {
            // Concatenate all of the messages into a single string.
            String msg = null;

            if (_msg.length == 1) {
                msg = _msg[0];
            } else {
                StringBuilder sb = new StringBuilder();
                for (String m : _msg) {
                    if (m == null) {
                        sb.append("{null}");
                    } else {
                        sb.append(m);
                    }
                }
                msg = sb.toString();
            }
            android.util.Log.e(_prefix, msg, _throwable);
        }
    }
}
