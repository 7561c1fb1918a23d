package com.welvefen.tcardbackup.importvcard;

import android.util.Log;

/**
 * The kinds of vCard that R.string.config_import_vcard_type can name.
 */
public class VCardConfig {

	/** "default" or "v21_generic": vCard 2.1 as phones write it. */
	public static final int VCARD_TYPE_V21_GENERIC = 0;

	/** "v30_generic": vCard 3.0. */
	public static final int VCARD_TYPE_V30_GENERIC = 1;

	/**
	 * The type that name stands for; an unknown name gives the default type.
	 */
	public static int getVCardTypeFromString(String name) {
		if ("v30_generic".equalsIgnoreCase(name)) {
			return VCARD_TYPE_V30_GENERIC;
		}
		if (!"default".equalsIgnoreCase(name)
				&& !"v21_generic".equalsIgnoreCase(name)) {
			Log.w("VCardConfig", "Unknown vCard type: " + name);
		}
		return VCARD_TYPE_V21_GENERIC;
	}
}
