package com.ibm.xtools.comparemerge.reflectivemergefacade.internal;

import com.ibm.cic.licensing.common.LicenseCheck;
import com.ibm.icu.util.StringTokenizer;
import com.ibm.xtools.comparemerge.core.controller.AbstractMergeManager;
import com.ibm.xtools.comparemerge.core.internal.controller.MergeManagerService;
import com.ibm.xtools.comparemerge.reflectivemergefacade.proxy.IReflectiveMergeFacadeProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Proxy implementation that allows base Compare Merge code to contribute
 * implementations
 * 
 */
@SuppressWarnings("restriction")
public abstract class CompareMergeProxy implements IReflectiveMergeFacadeProxy {
	
	public static final String VISUAL_COMPARE = "Visual Compare"; //$NON-NLS-1$	
	public static final String SILENT_MERGE = "Silent Merge"; //$NON-NLS-1$	
	public static final String VISUAL_MERGE = "Visual Merge"; //$NON-NLS-1$	
	public static final String MERGE_PROP = "merge";	 //$NON-NLS-1$
	public static final String VISUAL_PROP = "visual"; //$NON-NLS-1$
	public static final String OPERATION_NAME = "operation"; //$NON-NLS-1$
	

	private static final String XTOOLS2_TOKEN = "xtools2_universal_type_manager";

	private static IContentType XML_CONTENT_TYPE;

	private static Shell disposedShell;

	private static List<String> mustSupportFileTypes;

	private static List<String> nonModelingFileTypes;


	protected abstract boolean isSupportedFileExtension(String fileType);

	protected abstract void doVisualCompare(	String fileType,
		File ancestorFile,
		File path1, 
		File path2,
		CompareConfiguration config);

	protected abstract void doSilentMerge(	String fileType,
		File ancestorFile,
		File path1, 
		File path2,
		File mergedFile,
		CompareConfiguration config);

	protected abstract void doVisualMerge(	String fileType,
		File ancestorFile,
		File path1, 
		File path2,
		File mergedFile,
		CompareConfiguration config);


	String operationName;
	DisposeListener notifier;
	Boolean taskCompleted;
	Object errorInfo;


	/**
	 * The static lists and XML content type are filled once and shared by every instance.
	 * Construction fails with IllegalStateException unless the license request succeeds.
	 */
	public CompareMergeProxy() {	
		if (nonModelingFileTypes == null) {
			nonModelingFileTypes = new ArrayList<String>();
			nonModelingFileTypes.add("default text");	//$NON-NLS-1$
			nonModelingFileTypes.add("default binary");	//$NON-NLS-1$
			nonModelingFileTypes.add("java"); //$NON-NLS-1$
			nonModelingFileTypes.add("txt"); //$NON-NLS-1$
		}
		if (XML_CONTENT_TYPE == null) {
			XML_CONTENT_TYPE = Platform.getContentTypeManager().findContentTypeFor(".xml"); //$NON-NLS-1$
		}
		
		// Any exception from the request, including the CoreException thrown when it is refused,
		// is rewrapped, so no instance exists without a granted license.
		try {
			if (!LicenseCheck.requestLicense(ReflectiveMergeFacadePlugin.getDefault(), "com.ibm.xtools.comparemerge.core", "7.0.0", true)) { //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
			    throw new CoreException(Status.CANCEL_STATUS);
			}
		} catch(Exception e) {
			throw new IllegalStateException("License is missing", e); //$NON-NLS-1$
		}
	}
	

	/*
	 * Notify the registered DisposeListener that the task
	 * has completed. A special SWT dispose event is
	 * synthesized to deliver the notification.
	 */
	private void notifySessionCloseListener()
	{
		if (notifier == null)
			return;
		
		// One shell is created and disposed once, then reused as the widget of every synthesized
		// event. The listener always receives an already disposed widget. Creating it needs a
		// current Display, which finish arranges.
		if (disposedShell == null) {
			// create and then immediately dispose of a shell
			disposedShell = new Shell(Display.getCurrent());
			disposedShell.dispose();
		}
		
		Event result = new Event();
		result.widget = disposedShell;								
		// The listener reads the outcome from the event data as a Boolean (true only for success).
		result.data = taskCompleted;
		result.display = Display.getCurrent();
		result.type = SWT.Dispose;
		DisposeEvent event = new DisposeEvent(result);
		notifier.widgetDisposed(event);
	}
	
	/*
	 * Signals end of the task and notifies any registered
	 * DisposeListener of that fact.
	 */	
	protected final void finish(boolean status, Object info) {
		// only the first completion is reported
		if (taskCompleted != null) {
			return;
		}

		taskCompleted = status;
		// A null info keeps any earlier error info.
		if (info != null) {
			errorInfo = info;
		}

		if (Display.getCurrent() != null) {
			// the current thread has a display, so execute the notification here
			notifySessionCloseListener();			
		}
		else {
			// we're definitely NOT running on the UI thread, so we schedule the notification to happen in the UI thread
			Display d = Display.getDefault();
			// syncExec blocks the calling thread until the listener has run on the UI thread.
			d.syncExec(new Runnable() {

				public void run() {
					notifySessionCloseListener();
				}
			});
		}
	}
	
	/**
	 * Returns 0 when supported, 1 when not and 4 for null. Only the last path segment is checked,
	 * e.g. "/a/b/model.emx" gives "model.emx".
	 */
	public int isSupportedFileType(String fileType) {
		if (fileType != null) {
			File file = new File(fileType);
			String fileName = file.getName();
			if (isSupportedFileExtension(fileName)) {
				return IReflectiveMergeFacadeStub.SUPPORTED;
			}
			else {
				return IReflectiveMergeFacadeStub.NOT_SUPPORTED;
			}	
		}
		return IReflectiveMergeFacadeStub.INVALID_PARAMETER;
	}
	
	/**
	 * Only the first read of up to 1024 bytes is searched, decoded with the default charset. A
	 * token further in is not found. Read errors are printed and yield false.
	 */
	private boolean hasXtools2Token(File f) {
		if (f != null && f.isFile()) {
			FileInputStream fis = null;
			try {
				byte[] buf = new byte[1024];
				fis = new FileInputStream(f);
				int count = fis.read(buf);
				if (count > 0) {
					String s = new String(buf, 0, count);
					int index = s.indexOf(XTOOLS2_TOKEN);
					if (index >= 0) {
						return true;
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (fis != null) {
					try {
						fis.close();					
					} catch (IOException e) {				
					}	
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns 4 for null, 7 when the config cannot be read, 0 when the type must be merged in
	 * Eclipse and 1 otherwise. Decisions are cached per extension in the static lists, so repeat
	 * calls skip the merge manager and file scan.
	 */
	public int mustSupportFileType(String fileType) {
		if (fileType == null) {
			return IReflectiveMergeFacadeStub.INVALID_PARAMETER;
		}
		
		// If the config URL is null, the list starts empty. Any failure while reading returns 7 and
		// leaves it null, so loading is retried on the next call.
		if (mustSupportFileTypes == null) {
			URL mustSupportFileURL = ReflectiveMergeFacadePlugin.getMustSupportFileURL();
			if (mustSupportFileURL != null) {
				Properties prop = new Properties();
				InputStream is = null;
				try {
					is = mustSupportFileURL.openStream();
					prop.load(is);
					String s = (String)prop.get("MustBeMergedInEclipseFileExtensions");	//$NON-NLS-1$
					ArrayList<String> list = new ArrayList<String>();
					StringTokenizer st = new StringTokenizer(s, ","); //$NON-NLS-1$
					while(st.hasMoreTokens()) {
						// Entries are trimmed and lowercased, e.g. " EMX, Dnx" gives "emx" and
						// "dnx".
						list.add(st.nextToken().trim().toLowerCase());
					}
					mustSupportFileTypes = list;
				}
				catch (Exception e) {		
					return IReflectiveMergeFacadeStub.STUB_ERROR;
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
				}
			}
			else {
				mustSupportFileTypes = new ArrayList<String>();
			}
		}
				
		// "dir/Model.EMX" gives "emx". A name with no dot, or only a leading dot, is
		// used whole, lowercased.
		int dotIndex = fileType.lastIndexOf('.');
		String ext;
		if (dotIndex > 0) {
			ext = fileType.substring(dotIndex + 1).toLowerCase();
		}
		else {
			ext = fileType.toLowerCase();
		}
		
		if (mustSupportFileTypes.contains(ext)) {
			return IReflectiveMergeFacadeStub.SUPPORTED;
		}
		else if (nonModelingFileTypes.contains(ext)) {
			return IReflectiveMergeFacadeStub.NOT_SUPPORTED;
		}
		
		AbstractMergeManager mergeManager = MergeManagerService.getInstance().createMergeManager(fileType);
		IContentType ct = Platform.getContentTypeManager().findContentTypeFor(fileType);
		if (mergeManager != null) {
			// An extension is cached only when the content type lists it as a file extension.
			// Otherwise the merge manager is asked again next time.
			boolean inFileExtSpec = isInFileExtSpec(ct, ext);
			if (mergeManager.isMyFileMustBeMergeByMeInEclipseOnly()) {
				if (inFileExtSpec) {
					mustSupportFileTypes.add(ext);
				}
				return IReflectiveMergeFacadeStub.SUPPORTED;
			}
			else {
				if (inFileExtSpec) {
					nonModelingFileTypes.add(ext);
				}
				return IReflectiveMergeFacadeStub.NOT_SUPPORTED;
			}
		}
		else if (XML_CONTENT_TYPE != null && (ct == null || !ct.isKindOf(XML_CONTENT_TYPE))) {
			nonModelingFileTypes.add(ext);
			return IReflectiveMergeFacadeStub.NOT_SUPPORTED;				
		}
		
		// possibly XML based: look for the xtools2 token in the file header
		File f = new File(fileType);
		if (f.isFile() && hasXtools2Token(f)) {
			mustSupportFileTypes.add(ext);
			return IReflectiveMergeFacadeStub.SUPPORTED;		
		}
		else {
			nonModelingFileTypes.add(ext);
			return IReflectiveMergeFacadeStub.NOT_SUPPORTED;				
		}
	}


	private boolean isInFileExtSpec(IContentType ct, String fileExt) {
		if (ct != null) {
			String[] fileExtSpec = ct.getFileSpecs(IContentType.FILE_EXTENSION_SPEC);
			if (fileExtSpec != null ) {
				for (int i = 0; i < fileExtSpec.length; i++) {
					if (fileExtSpec[i].equalsIgnoreCase(fileExt)) {
						return true;
					}
				}
				return false;
			}
		}
		return false;
	}

	
	public void setSessionCloseListener(DisposeListener listener) {
		notifier = listener;
	}
		

	/**
	 * Needs at least two labels. With three or more, the first is the ancestor and the next two
	 * are left and right.
	 */
	private CompareConfiguration createCompareConfiguration(String[] labels) {
		CompareConfiguration cc = new CompareConfiguration();
		int i = 0;		
		if (labels.length >= 3) {
			cc.setAncestorLabel(labels[i++]);
		}
		cc.setLeftLabel(labels[i++]);
		cc.setRightLabel(labels[i++]);
		return cc;
	}

	public String getOperationName() {
		return operationName;
	}
	
	public int visualCompare(	String fileType,
								File ancestorFile,
								File path1, 
								File path2,
								String[] labels, 
								DisposeListener sessionCloseListener) {
		if (sessionCloseListener == null) {
			return IReflectiveMergeFacadeStub.INVALID_PARAMETER;
		}
		
		CompareConfiguration config = createCompareConfiguration(labels);
		// The listener is stored before the operation starts, so a completion reported
		// synchronously still reaches it.
		setSessionCloseListener(sessionCloseListener);

		// These properties tell the implementation which operation runs. The 0 returned below only
		// means it was started; the outcome arrives later through finish.
		operationName = VISUAL_COMPARE; 
		config.setProperty(MERGE_PROP, Boolean.FALSE);		
		config.setProperty(VISUAL_PROP, Boolean.TRUE);
		config.setProperty(OPERATION_NAME, operationName);
		doVisualCompare(fileType, ancestorFile, path1, path2, config);
	
		return IReflectiveMergeFacadeStub.NO_ERROR;
	}
	
	public int silentMerge(	String fileType,
							File ancestorFile,
							File path1, 
							File path2,
							File mergedFile,
							String[] labels, 
						    DisposeListener sessionCloseListener) {
		// A merge needs an output file and a listener; otherwise 4 is returned and nothing starts.
		if (mergedFile == null || sessionCloseListener == null) {
			return IReflectiveMergeFacadeStub.INVALID_PARAMETER;
		}
		
		CompareConfiguration config = createCompareConfiguration(labels);
		setSessionCloseListener(sessionCloseListener);
	
		operationName = SILENT_MERGE; 
		config.setProperty(MERGE_PROP, Boolean.TRUE);		
		config.setProperty(VISUAL_PROP, Boolean.FALSE);
		config.setProperty(OPERATION_NAME, operationName);
		
		doSilentMerge(fileType, ancestorFile, path1, path2, mergedFile, config);
		
		return IReflectiveMergeFacadeStub.NO_ERROR;	
	}

	
	public int visualMerge(	String fileType,
							File ancestorFile,
							File path1, 
							File path2,
							File mergedFile,
							String[] labels, 
						    DisposeListener sessionCloseListener) {
		if (mergedFile == null || sessionCloseListener == null) {
			return IReflectiveMergeFacadeStub.INVALID_PARAMETER;
		}
		
		CompareConfiguration config = createCompareConfiguration(labels);
		setSessionCloseListener(sessionCloseListener);
	
		operationName = VISUAL_MERGE; 
		config.setProperty(MERGE_PROP, Boolean.TRUE);		
		config.setProperty(VISUAL_PROP, Boolean.TRUE);
		config.setProperty(OPERATION_NAME, operationName);
		
		doVisualMerge(fileType, ancestorFile, path1, path2, mergedFile, config);
		
		return IReflectiveMergeFacadeStub.NO_ERROR;
	}
	
	/**
	 * Default no-ops that always report 0.
	 */
	public int logicalOrClosureMergeProgress(String description) {
		return IReflectiveMergeFacadeStub.NO_ERROR;
	}

	public int logicalOrClosureMergeCompleted(int status) {
		return IReflectiveMergeFacadeStub.NO_ERROR;
	}
}
