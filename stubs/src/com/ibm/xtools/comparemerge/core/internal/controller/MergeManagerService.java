/*
 * Stand-in for the compare-merge core: gives a merge manager for plain text types only.
 */
package com.ibm.xtools.comparemerge.core.internal.controller;

import com.ibm.xtools.comparemerge.core.controller.AbstractMergeManager;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;

public class MergeManagerService {

	private static final MergeManagerService INSTANCE = new MergeManagerService();

	public static MergeManagerService getInstance() {
		return INSTANCE;
	}

	/**
	 * @return a manager that merges anywhere when the platform's content type for the name is
	 *         text but not XML, else null
	 */
	public AbstractMergeManager createMergeManager(String fileType) {
		IContentTypeManager manager = Platform.getContentTypeManager();
		IContentType type = manager.findContentTypeFor(fileType);
		if (type == null || !type.isKindOf(manager.getContentType(IContentTypeManager.CT_TEXT))
			|| type.isKindOf(manager.getContentType("org.eclipse.core.runtime.xml"))) { //$NON-NLS-1$
			return null;
		}
		return new AbstractMergeManager() {
			public boolean isMyFileMustBeMergeByMeInEclipseOnly() {
				return false;
			}
		};
	}
}
