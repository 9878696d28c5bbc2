/*
 * Declares a stub contract that checks extension support and runs compare or merge on left, right
 * and ancestor files, reporting integer result codes.
 */
package com.ibm.xtools.comparemerge.reflectivemergefacade.internal;

import java.io.File;

import org.eclipse.swt.events.DisposeListener;

public interface IReflectiveMergeFacadeStub {

	/**
	 * Result codes run from 0 to 7, with zero meaning no error.
	 */
	static public final int NO_ERROR = 0x00;
	/**
	 * Shares zero with NO_ERROR, so a supported extension and a successful call return the same
	 * code.
	 */
	static public final int SUPPORTED = NO_ERROR;
	static public final int NOT_SUPPORTED = 0x01;
	static public final int NO_TARGET = 0x2;
	static public final int NO_METHOD = 0x3;
	static public final int INVALID_PARAMETER = 0x4;
	static public final int INVOCATION_ERROR = 0x5;
	static public final int UNEXPECTED_RETURN_VALUE = 0x6;
	static public final int STUB_ERROR = 0x07;

	public int isSupportedFileType(String extension);

	public int mustSupportFileType(String extension);

	/*
	 * all these methods return error codes or zero if successful
	 */
	public int visualCompare(String extension, File leftFile, File rightFile,
		File ancestorFile, String[] argv, DisposeListener listener);

	/**
	 * Both merge methods, unlike visualCompare, also take the file that receives the merged
	 * output.
	 */
	public int silentMerge(String extension, File leftFile, File rightFile,
		File ancestorFile, File mergedFile, String[] argv,
		DisposeListener listener);

	public int visualMerge(String extension, File leftFile, File rightFile,
		File ancestorFile, File mergedFile, String[] argv,
		DisposeListener listener);

}
