package com.cyrotia.model;

/**
 * Upload state of a TransferFile.
 */
public enum FileStatus {
	CREATED
}
