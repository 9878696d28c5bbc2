package com.ibm.xtools.comparemerge.reflectivemergefacade.internal;

import java.util.Date;

/**
 * Debug helper for the ReflectiveMergeFacadePlugin.

<p>
Writes simple debug messages to the error log when the system property
DEBUGTEAMSERVER is set. Each message is tagged with the given application
name (e.g. "FACADE"), the thread id and a time stamp.
 */
public class MergeFacadeDebug  {

	
	/** 
	 * If true the plugin will log additional messages to aid in debug.   
	 */
	private boolean isdebugging = false;	
	private static MergeFacadeDebug INSTANCE;
	
	/**
	 * Lazy singleton without synchronization. The system property is read once at creation, so
	 * later changes are ignored.
	 */
	public static MergeFacadeDebug getMergeFacadeDebugInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MergeFacadeDebug();
		}
		return INSTANCE;
	}

	private MergeFacadeDebug() {
		isdebugging = System.getProperty("DEBUGTEAMSERVER") != null; //$NON-NLS-1$
	}
	

	
	public void debug(String application, String format, Object... args) {
        if (!isdebugging) {
        	return;
        }
		
		// Checked before String.format so nothing is formatted while debugging is off.
		debug(application, String.format(format, args));   
	}	

	
    /**
     * Default implementation to display some debug output.    Not recommended in 
     * something that gets executed within plugin startup or shutdown routines from Eclipse.
     * 
     * @param application name tagging the message
     * @param s the message
     */
    public void debug(String application, String s) {
        if (!isdebugging) {
        	return;
        }
        
        long tid = Thread.currentThread().getId();
        
        // Produces e.g. "FACADE   T12     [<date>] msg".
        String format = "%-8s T%-6d [%s] %s\n"; //$NON-NLS-1$

        String out = String.format(format, application, tid , new Date().toString(), s);
        ReflectiveMergeFacadePlugin.getDefault().log(out);
    }

	/**
	 * Only a missing property or "false" (any case) is false. Any other value, even empty, is
	 * true.
	 */
	public boolean getBooleanSystemProperty(String propertyName) {
		String value = System.getProperty(propertyName);
		if (value == null) {
			return false;
		}
		if (value.equalsIgnoreCase(Boolean.FALSE.toString())) {
			return false;
		}
		return true;
	}

    
}
