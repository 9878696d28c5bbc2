package com.ibm.xtools.comparemerge.reflectivemergefacade.internal;

import com.ibm.xtools.comparemerge.core.controller.IMergeStatusCallback;
import com.ibm.xtools.comparemerge.core.controller.MergeFacade;
import com.ibm.xtools.comparemerge.core.utils.DefaultInputOutputDescriptor;
import com.ibm.xtools.comparemerge.core.utils.IInputOutputDescriptor;
import com.ibm.xtools.comparemerge.core.utils.MergeStatusType;

import java.io.File;
import java.lang.reflect.Method;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Proxy implementation that allows base Compare Merge code to contribute
 * implementations
 * 
 */
@SuppressWarnings("restriction")
public class MergeFacadeProxy extends CompareMergeProxy implements IMergeStatusCallback, IAdaptable {

	@Override
	protected boolean isSupportedFileExtension(String fileType) {
		return MergeFacade.isSupportedFileType(fileType);
	}

	@Override
	protected void doVisualCompare(	String fileType,
		File ancestorFile,
		File path1, 
		File path2,
		CompareConfiguration config) {
		MergeFacadeDebug.getMergeFacadeDebugInstance().debug("FACADE", "doVisualCompare -- " + ancestorFile + ", " + path1 + ", " + path2); 
		// A null file gives a null descriptor, so a two-way compare passes a null ancestor.
		IInputOutputDescriptor ancestor = createDesc(ancestorFile, config.getAncestorLabel(null));
		IInputOutputDescriptor left = createDesc(path1, config.getLeftLabel(null));
		IInputOutputDescriptor right = createDesc(path2, config.getRightLabel(null));		
		MergeFacade.startVisualCompare(fileType, ancestor, left, right, this);
	}

	@Override
	protected void doSilentMerge(	String fileType,
		File ancestorFile,
		File path1, 
		File path2,
		File mergedFile,
		CompareConfiguration config) {
		MergeFacadeDebug.getMergeFacadeDebugInstance().debug("FACADE", "doSilentMerge -- " + ancestorFile + ", " + path1 + ", " + path2); 
		IInputOutputDescriptor ancestor = createDesc(ancestorFile, config.getAncestorLabel(null));
		IInputOutputDescriptor left = createDesc(path1, config.getLeftLabel(null));
		IInputOutputDescriptor right = createDesc(path2, config.getRightLabel(null));
		IInputOutputDescriptor merge = createDesc(mergedFile, "Merge"); //$NON-NLS-1$
		MergeFacade.startSilentMerge(fileType, ancestor, left, right, merge, this);		
	}

	@Override
	protected void doVisualMerge(	String fileType,
		File ancestorFile,
		File path1, 
		File path2,
		File mergedFile,
		CompareConfiguration config) {
		MergeFacadeDebug.getMergeFacadeDebugInstance().debug("FACADE", "doVisualMerge -- " + ancestorFile + ", " + path1 + ", " + path2); 
		IInputOutputDescriptor ancestor = createDesc(ancestorFile, config.getAncestorLabel(null));
		IInputOutputDescriptor left = createDesc(path1, config.getLeftLabel(null));
		IInputOutputDescriptor right = createDesc(path2, config.getRightLabel(null));
		IInputOutputDescriptor merge = createDesc(mergedFile, "Merge"); //$NON-NLS-1$
		MergeFacade.startVisualMerge(fileType, ancestor, left, right, merge, this);		
	}

	/**
	 * Returns null for a null file. In the tooltip, "A&B" becomes "A&&&B". A null caption gives a
	 * null tooltip.
	 */
	private DefaultInputOutputDescriptor createDesc(File file, String caption) {
		if (file == null) {
			return null;
		}
		String path = file.getAbsolutePath();
        
        String tooltip = caption;
        		
		//expand the menu syntax character '&' in the caption to '&&&'
		if (tooltip != null && tooltip.indexOf('&') >= 0) {
			tooltip = tooltip.replaceAll("&", "&&&"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new DefaultInputOutputDescriptor("String FilePath", path, caption, tooltip); //$NON-NLS-1$
	}
	
	public void operationCompleted(MergeStatusType status, Object info) {
		MergeFacadeDebug.getMergeFacadeDebugInstance().debug("FACADE", "operationCompleted -- " + status + " / " + info); 
		boolean success = false;		
		// Only COMPLETED counts as success. A null info is replaced by the status name. finish
		// ignores every call after the first.
		if (status != null &&  status == MergeStatusType.COMPLETED) {
			success = true;
		}
				
		if (info == null && status != null) {
			info = status.toString();
		}

		finish(success, info);
	}
	
	
	///////////////////////////////////////////////////////////////////////////
	// IAdaptable
	///////////////////////////////
	
	public Object getAdapter(Class adapter) {
		// Adapters come from the session close listener, if it is adaptable.
		if (notifier instanceof IAdaptable) {
			return ((IAdaptable)notifier).getAdapter(adapter);
		}
		
		return null;
	}


	@Override
	public int logicalOrClosureMergeProgress(String description) {
		// The team bundle is optional and reached only by reflection. A missing bundle, class or
		// method, or anything thrown, yields 0.
		try {
			Bundle bundle = Platform.getBundle("com.ibm.xtools.comparemerge.team"); //$NON-NLS-1$
			if (bundle == null) {
				return IReflectiveMergeFacadeStub.NO_ERROR;
			}
			Class<?> cls = bundle.loadClass("com.ibm.xtools.comparemerge.team.internal.LogicalModelAndClosureMergeProviderProxyImpl"); //$NON-NLS-1$
			if (cls == null) {
				return IReflectiveMergeFacadeStub.NO_ERROR;
			}
			Method m = getMethod(cls, "getLogicalModelAndClosureMergeProviderFacadeProxy"); //$NON-NLS-1$
			if (m == null) {
				return IReflectiveMergeFacadeStub.NO_ERROR;
			}
			// Static factory, so invoked with no receiver.
			Object o = m.invoke(null);
			m = getMethod(o, "logicalOrClosureMergeProgress"); //$NON-NLS-1$
			if (m == null) {
				return IReflectiveMergeFacadeStub.NO_ERROR;
			}
			Object val = m.invoke(o, description);
			// A result that is not an Integer is reported as 0.
			return val instanceof Integer ? ((Integer)val) : IReflectiveMergeFacadeStub.NO_ERROR;
		} catch (Throwable e){
		}
		
		return IReflectiveMergeFacadeStub.NO_ERROR;
	}

	@Override
	public int logicalOrClosureMergeCompleted(int result) {
		try {
			Bundle bundle = Platform.getBundle("com.ibm.xtools.comparemerge.team"); //$NON-NLS-1$
			if (bundle == null) {
				return IReflectiveMergeFacadeStub.NO_ERROR;
			}
			Class<?> cls = bundle.loadClass("com.ibm.xtools.comparemerge.team.internal.LogicalModelAndClosureMergeProviderProxyImpl"); //$NON-NLS-1$
			if (cls == null) {
				return IReflectiveMergeFacadeStub.NO_ERROR;
			}
			Method m = getMethod(cls, "getLogicalModelAndClosureMergeProviderFacadeProxy"); //$NON-NLS-1$
			if (m == null) {
				return IReflectiveMergeFacadeStub.NO_ERROR;
			}
			Object o = m.invoke(null);
			m = getMethod(o, "logicalOrClosureMergeCompleted"); //$NON-NLS-1$
			if (m == null) {
				return IReflectiveMergeFacadeStub.NO_ERROR;
			}
			Object val = m.invoke(o, result);
			return val instanceof Integer ? ((Integer)val) : IReflectiveMergeFacadeStub.NO_ERROR;
		} catch (Throwable e){
		}
		
		return IReflectiveMergeFacadeStub.NO_ERROR;
	}

	/**
	 * Returns the first public method with that name, so overloads are not told apart. A Class
	 * argument is searched itself, and any other object by its runtime class.
	 */
	static Method getMethod(Object o, String m) {
		try {
			if (o == null || m == null) {
				return null;
			}
			Method methods[] = o instanceof Class ? ((Class<?>)o).getMethods() : o.getClass().getMethods();
			for (Method mm:methods) {
				if (m.equals(mm.getName())) {
					return mm;
				}
			}			
		} catch(Throwable e){
		}
		return null;
	}

	
}
