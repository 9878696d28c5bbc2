package com.ibm.xtools.comparemerge.reflectivemergefacade.internal;

import com.ibm.xtools.comparemerge.reflectivemergefacade.proxy.IReflectiveMergeFacadeProxy;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Exposes and manages {@link IReflectiveMergeFacadeProxy} as a Platform service
 * 
 */
public class ReflectiveMergeFacadePlugin extends AbstractUIPlugin implements IReflectiveMergeFacadeFactory {
	private final static boolean USE_TEST_PROXY = false;
	
	
	private static String installLocation;

	private static URL mustSupportFileURL;
			
    private static ReflectiveMergeFacadePlugin plugin;

	
	/**
	 * The plugin constructor
	 */
	public ReflectiveMergeFacadePlugin() {
		// getDefault returns null until the platform has created the plugin.
		plugin = this;
	}

	
	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static ReflectiveMergeFacadePlugin getDefault() {
		return plugin;
	}


	/**
	 * Creates and returns a {@link IReflectiveMergeFacadeProxy} instance
	 *  
	 */
	public IReflectiveMergeFacadeProxy createReflectiveMergeFacade() {		 
		 // The caller gets a stub built around the proxy class, not a proxy instance.
		 Class<?> defaultCls = USE_TEST_PROXY ? TestProxy.class : MergeFacadeProxy.class;
				
		//Rather than hand over the MergeFacadeProxy, hand over a stub
		//created for the proxy class.
		return new ReflectiveMergeFacadeStub(defaultCls);
	}


	
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Uses the same property that enables MergeFacadeDebug.
		setDebugging(System.getProperty("DEBUGTEAMSERVER") != null); //$NON-NLS-1$
		Bundle bundle = context.getBundle();		
		if (bundle != null) {
			// Resolves the bundle root to a file system path. The config URL stays null if the
			// file is absent, and then mustSupportFileType runs without the configured list.
			URL url =  bundle.getEntry("/"); //$NON-NLS-1$
			String filePath = FileLocator.resolve(url).getFile();
			installLocation = new Path(filePath).toOSString();	
			mustSupportFileURL =  bundle.getResource("MustBeMergedInEclipse.config"); //$NON-NLS-1$
		}		
	}
	
	public static String getInstallLocation() {
		return installLocation;
	}
	
	public static URL getMustSupportFileURL() {
		return mustSupportFileURL;
	}

	public void log(String msg) {
		log(msg, null);
	}

	public void log(String msg, Exception e) {
		// Every message is logged at INFO level, with or without an exception.
		getLog().log(new Status(IStatus.INFO, "ReflectiveMergeFacadePlugin", 0, msg, e)); //$NON-NLS-1$
	}
}
