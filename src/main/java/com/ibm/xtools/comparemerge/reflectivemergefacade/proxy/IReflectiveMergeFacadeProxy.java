package com.ibm.xtools.comparemerge.reflectivemergefacade.proxy;

import java.io.File;

import org.eclipse.swt.events.DisposeListener;

/**
 * The compare/merge facade that team tools reach by reflection. Every method answers 0 when
 * supported or started, or an error code. The outcome of an operation reaches the listener as a
 * DisposeEvent whose data is a Boolean.
 */
public interface IReflectiveMergeFacadeProxy {

	public int isSupportedFileType(String fileType);

	public int mustSupportFileType(String fileType);

	public int visualCompare(String fileType, File ancestor, File left, File right,
		String[] labels, DisposeListener sessionCloseListener);

	public int silentMerge(String fileType, File ancestor, File left, File right,
		File mergedFile, String[] labels, DisposeListener sessionCloseListener);

	public int visualMerge(String fileType, File ancestor, File left, File right,
		File mergedFile, String[] labels, DisposeListener sessionCloseListener);

	public int logicalOrClosureMergeProgress(String description);

	public int logicalOrClosureMergeCompleted(int result);
}
