package com.ibm.xtools.comparemerge.reflectivemergefacade.internal;

import com.ibm.xtools.comparemerge.reflectivemergefacade.proxy.IReflectiveMergeFacadeProxy;

import java.io.File;

import org.eclipse.swt.events.DisposeListener;

/**
 * 
 * Reflective merge facade Stub. 
 * 
 */
public class ReflectiveMergeFacadeStub implements IReflectiveMergeFacadeProxy {
	
	/**
	 * The real proxy instance that would be invoked by the stub class.
	 */
	CompareMergeProxy proxyInstance;
	/**
	 * The real proxy class to be loaded that would own a 
	 * CompareMergeProxy instance
	 */
	Class<?> proxyClass = MergeFacadeProxy.class; 
	
	/**
	 * Constructs the stub, with default proxy class.
	 */
	public ReflectiveMergeFacadeStub() {
		// The field initializer has already set proxyClass to MergeFacadeProxy.class before this
		// body runs, so createProxy uses the default class.
		proxyInstance = createProxy();
	}
	
	/**
	 * Constructs the stub with a given proxy class 
	 * @param mergeFacadeProxyClass - the given proxy 
	 * 									class
	 */
	public ReflectiveMergeFacadeStub(Class<?> mergeFacadeProxyClass) {
		// proxyClass must be assigned before createProxy, which reads it to build the instance.
		proxyClass = mergeFacadeProxyClass;
		proxyInstance = createProxy();
	}
	
	/**
	 * Creates the proxy instance
	 * 
	 * @return the proxy instance, with default class or the class 
	 * 			specified, or null if it could not be created.
	 */
	protected CompareMergeProxy createProxy() {
		CompareMergeProxy proxy = null;
		try {
			// The class needs an accessible no-argument constructor and must extend
			// CompareMergeProxy. Any Exception, including a failed cast, leaves proxy null.
			proxy = (CompareMergeProxy)proxyClass.newInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return proxy;
	}
	
	/**
	 * 
	 * @see com.ibm.xtools.comparemerge.reflectivemergefacade.internal.CompareMergeProxy#isSupportedFileType(java.lang.String)
	 */
	public int isSupportedFileType(String fileType) {
		// 7 is the status every method here returns when no proxy could be created.
		if(proxyInstance == null) {
			return IReflectiveMergeFacadeStub.STUB_ERROR;
		}
		return proxyInstance.isSupportedFileType(fileType);
	}
	
	/**
	 * 
	 * @see com.ibm.xtools.comparemerge.reflectivemergefacade.proxy.IReflectiveMergeFacadeProxy#visualCompare(java.lang.String, java.io.File, java.io.File, java.io.File, java.lang.String[], org.eclipse.swt.events.DisposeListener)
	 */
	public int visualCompare(String fileType, File ancestor, File left,	File right, String[] labels, DisposeListener sessionCloseListener) {
		// each operation runs on its own proxy instance
		CompareMergeProxy proxy = createProxy();
		// Each operation builds a fresh proxy. The shared proxyInstance is used only for the type
		// queries and the logical merge callbacks. A 0 result means only that a proxy existed and
		// was called. The proxy's own outcome is not passed back.
		if(proxy != null) {
			proxy.visualCompare(fileType, ancestor, left, right, labels, sessionCloseListener);
		} else {
			return IReflectiveMergeFacadeStub.STUB_ERROR;
		}
		return IReflectiveMergeFacadeStub.NO_ERROR;
	}
	
	/**
	 * 
	 * @see com.ibm.xtools.comparemerge.reflectivemergefacade.internal.CompareMergeProxy#silentMerge(java.lang.String, java.io.File, java.io.File, java.io.File, java.io.File, java.lang.String[], org.eclipse.swt.events.DisposeListener)
	 */
	public int silentMerge(String fileType, File ancestor, File left, File right, File output, String[] labels, DisposeListener sessionCloseListener) {
		CompareMergeProxy proxy = createProxy();
		if(proxy != null) {
			proxy.silentMerge(fileType, ancestor, left, right, output, labels, sessionCloseListener);
		} else {
			return IReflectiveMergeFacadeStub.STUB_ERROR;
		}
		return IReflectiveMergeFacadeStub.NO_ERROR;

	}

	/*
	 * 
	 * @see com.ibm.xtools.comparemerge.reflectivemergefacade.internal.CompareMergeProxy#visualMerge(java.lang.String, java.io.File, java.io.File, java.io.File, java.io.File, java.lang.String[], org.eclipse.swt.events.DisposeListener)
	 */
	public int visualMerge(String fileType, File ancestor, File left, File right, File output, String[] labels, DisposeListener sessionCloseListener) {
		CompareMergeProxy proxy = createProxy();
		if(proxy != null) {
			proxy.visualMerge(fileType, ancestor, left, right, output, labels, sessionCloseListener);
		} else {
			return IReflectiveMergeFacadeStub.STUB_ERROR;
		}
		return IReflectiveMergeFacadeStub.NO_ERROR;
	}

	/**
	 * 
	 * @see com.ibm.xtools.comparemerge.reflectivemergefacade.internal.CompareMergeProxy#mustSupportFileType(java.lang.String)
	 */
	public int mustSupportFileType(String fileType) {
		if(proxyInstance == null) {
			return IReflectiveMergeFacadeStub.STUB_ERROR;
		}
		return proxyInstance.mustSupportFileType(fileType);
	}

	/**
	 * 
	 * @see com.ibm.xtools.comparemerge.reflectivemergefacade.internal.CompareMergeProxy#logicalOrClosureMergeProgress(java.lang.String)
	 */
	public int logicalOrClosureMergeProgress(String progress) {
		if(proxyInstance == null) {
			// This failure is logged before the 7 status is returned.
			MergeFacadeDebug.getMergeFacadeDebugInstance().debug("STUB", "logical merge progress proxy is NULL");//$NON-NLS-1$ //$NON-NLS-2$
			return IReflectiveMergeFacadeStub.STUB_ERROR;
		}
		return proxyInstance.logicalOrClosureMergeProgress(progress);
	}

	/**
	 * 
	 * @see com.ibm.xtools.comparemerge.reflectivemergefacade.internal.CompareMergeProxy#logicalOrClosureMergeCompleted(int)
	 */
	public int logicalOrClosureMergeCompleted(int result) {
		if(proxyInstance == null) {
			MergeFacadeDebug.getMergeFacadeDebugInstance().debug("STUB", "logical merge completed proxy is NULL");//$NON-NLS-1$ //$NON-NLS-2$
			return IReflectiveMergeFacadeStub.STUB_ERROR;
		}
		return proxyInstance.logicalOrClosureMergeCompleted(result);
	}

}
