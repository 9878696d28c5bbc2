/*
 * Stand-in for the compare-merge core. The compare and merge editors are not rebuilt: compares
 * and merges whole files, and reports through the callback before it returns.
 */
package com.ibm.xtools.comparemerge.core.controller;

import com.ibm.xtools.comparemerge.core.internal.controller.MergeManagerService;
import com.ibm.xtools.comparemerge.core.utils.IInputOutputDescriptor;
import com.ibm.xtools.comparemerge.core.utils.MergeStatusType;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

public class MergeFacade {

	public static boolean isSupportedFileType(String fileType) {
		return MergeManagerService.getInstance().createMergeManager(fileType) != null;
	}

	public static void startVisualCompare(String fileType, IInputOutputDescriptor ancestor,
		IInputOutputDescriptor left, IInputOutputDescriptor right, IMergeStatusCallback callback) {
		try {
			boolean differ = !Arrays.equals(read(left), read(right));
			callback.operationCompleted(MergeStatusType.COMPLETED, differ ? "left and right differ" : "left and right are identical"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			callback.operationCompleted(MergeStatusType.FAILED, e.getMessage());
		}
	}

	/**
	 * Three-way merge of whole files: the side that changed wins; when both changed, or there is
	 * no ancestor and they differ, it is a conflict and nothing is written.
	 */
	public static void startSilentMerge(String fileType, IInputOutputDescriptor ancestor,
		IInputOutputDescriptor left, IInputOutputDescriptor right, IInputOutputDescriptor merged,
		IMergeStatusCallback callback) {
		try {
			byte[] base = ancestor == null ? null : read(ancestor);
			byte[] l = read(left);
			byte[] r = read(right);
			byte[] result = Arrays.equals(l, r) || Arrays.equals(r, base) ? l : Arrays.equals(l, base) ? r : null;
			if (result == null) {
				callback.operationCompleted(MergeStatusType.FAILED, "Conflict: left and right both changed"); //$NON-NLS-1$
				return;
			}
			Files.write(Paths.get(merged.getPath()), result);
			callback.operationCompleted(MergeStatusType.COMPLETED, null);
		} catch (IOException e) {
			callback.operationCompleted(MergeStatusType.FAILED, e.getMessage());
		}
	}

	public static void startVisualMerge(String fileType, IInputOutputDescriptor ancestor,
		IInputOutputDescriptor left, IInputOutputDescriptor right, IInputOutputDescriptor merged,
		IMergeStatusCallback callback) {
		startSilentMerge(fileType, ancestor, left, right, merged, callback);
	}

	private static byte[] read(IInputOutputDescriptor descriptor) throws IOException {
		return Files.readAllBytes(Paths.get(descriptor.getPath()));
	}
}
