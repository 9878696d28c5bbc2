/*
 * Stands in for a real compare/merge engine so a user can drive each operation by hand: every
 * request shows its parameters in a dialog, and the user's OK or Cancel decides the success flag
 * passed to finish. Visual compare and silent merge ask and finish on the calling thread, while
 * visual merge returns after an information dialog and reports later from a worker thread running
 * run().
 */
package com.ibm.xtools.comparemerge.reflectivemergefacade.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class TestProxy extends CompareMergeProxy implements Runnable {

	/**
	 * Matched case-insensitively, so "JAVA" or "EMX" count as supported.
	 */
	private final static String[] SUPPORT_FILE_TYPE = { "java", "default text", "emx" };

	/**
	 * Set on the UI thread inside syncExec and read by the worker thread once syncExec returns.
	 */
	boolean visualMergeCompleted;

	/**
	 * config must be non-null; the merge line appears only when merge is given, as in
	 * doVisualCompare, which passes null.
	 */
	private String formatParams(String fileType, File ancestor, File left, File right, File merge, CompareConfiguration config) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		ps.println("File Type: " + fileType); //$NON-NLS-1$
		ps.println();

		ps.println("Ancestor: " + ancestor); //$NON-NLS-1$
		ps.println("Left: " + left); //$NON-NLS-1$
		ps.println("Right: " + right); //$NON-NLS-1$
		if( merge != null )
			ps.println("Merge: " + merge ); //$NON-NLS-1$
		ps.println();

		String label = config.getAncestorLabel(null);
		ps.println("Ancestor Label: " + label); //$NON-NLS-1$
		label = config.getLeftLabel(null);
		ps.println("Left Label: " + label); //$NON-NLS-1$
		label = config.getRightLabel(null);
		ps.println("Right Label: " + label); //$NON-NLS-1$
		ps.println();

		ps.close();

		return baos.toString();
	}

	@Override
	protected boolean isSupportedFileExtension(String fileType) {
		for( int i = 0; i < SUPPORT_FILE_TYPE.length; i++) {
			// A null fileType matches nothing, because equalsIgnoreCase(null) returns false.
			if( SUPPORT_FILE_TYPE[i].equalsIgnoreCase(fileType))
				return true;
		}
		return false;
	}

	public int registerLogicalModelAndClosureMergeProvider( Object provider ) {
		// provider must be non-null, or toString throws.
		String msg = "Provider: " + provider.toString();
		msg += "\nReturn success?\n(Please press OK to return success, press Cancel to return failed.)";
		boolean b = MessageDialog.openConfirm(null, "REGISTER", msg);
		// OK maps to NO_ERROR; Cancel maps to INVOCATION_ERROR.
		return b ? IReflectiveMergeFacadeStub.NO_ERROR : IReflectiveMergeFacadeStub.INVOCATION_ERROR;
	}

	@Override
	protected void doVisualCompare(String fileType, File ancestor, File left, File right, CompareConfiguration config) {
		String msg = formatParams(fileType, ancestor, left, right, null, config);
		msg += "\nReturn success?\n(Please press OK to return success, press Cancel to return failed.)";
		boolean b = MessageDialog.openConfirm(null, getOperationName(), msg);
		finish(b, b ? "success" : "fail");
	}

	@Override
	protected void doSilentMerge(String fileType, File ancestor, File left, File right, File merge, CompareConfiguration config) {
		String msg = formatParams(fileType, ancestor, left, right, merge, config);
		msg += "\nReturn success?\n(Please press OK to return success, press Cancel to return failed.)";
		boolean b = MessageDialog.openConfirm(null, getOperationName(), msg);

		finish(b, b ? "success" : "fail");
	}

	@Override
	protected void doVisualMerge(String fileType, File ancestor, File left, File right, File merge, CompareConfiguration config) {
		String msg = formatParams(fileType, ancestor, left, right, merge, config);
		MessageDialog.openInformation(null, getOperationName(), msg);
		// the completion notification is sent asynchronously from run()
		Thread t = new Thread(this);
		// doVisualMerge returns before the user is asked about the outcome.
		t.start();
	}

	public void run() {

		Display d = Display.getDefault();

		try {
			// An interrupt only prints its trace; the notification still follows.
			Thread.sleep(1000);
		} catch (InterruptedException e){
			e.printStackTrace();
		}

		// syncExec blocks this worker until the dialog closes, so visualMergeCompleted holds the
		// answer at the finish call below.
		d.syncExec( new Runnable() {

			public void run(){
				String title = "Send Notification for " + getOperationName();
				String msg = "Callback with success?\n(Please press OK to return success, press Cancel to return failed.)";
				visualMergeCompleted = MessageDialog.openConfirm(null, title, msg);
			}
		});

		// Runs on the worker thread, not the display thread.
		finish(visualMergeCompleted, visualMergeCompleted ? "success" : "fail");

	}
}
