package com.elranix.glam.api;

import java.util.ArrayList;

/**
 * The period overrides of a bulk schedule upload, as a plain list.
 */
public class BulkOverrideList extends ArrayList<BulkUploadOverride> {
	/**
	 * Fixed so that serialized lists still read back after the class changes.
	 */
	private static final long serialVersionUID = 1L;
}
