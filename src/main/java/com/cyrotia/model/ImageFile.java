package com.cyrotia.model;

import java.util.Map;

/**
 * An image kept in several variants.
 */
public class ImageFile {

	private Map<FileTarget, TransferFile> files;

	public Map<FileTarget, TransferFile> getFiles() {
		return files;
	}

	public void setFiles(Map<FileTarget, TransferFile> files) {
		this.files = files;
	}
}
