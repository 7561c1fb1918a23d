/*
 * Maps the configured vCard type name to a type constant; only one type exists, so every name
 * yields 0.
 */
package com.welvefen.tcardbackup.importvcard;

import android.util.Log;

/**
 * The kind of vCard that R.string.config_import_vcard_type names.
 */
public class VCardConfig {

	/** "default": vCard 2.1 as phones write it, or 3.0. */
	public static final int VCARD_TYPE_DEFAULT = 0;

	/**
	 * The type that name stands for; an unknown name is logged and gives the default type.
	 */
	public static int getVCardTypeFromString(String name) {
		// equalsIgnoreCase is false for null, so a null name is logged too.
		if (!"default".equalsIgnoreCase(name)) {
			Log.w("VCardConfig", "Unknown vCard type " + name + ", the default is used");
		}
		return VCARD_TYPE_DEFAULT;
	}
}
