/*
 * Builds an empty ArrayList whose element type Java infers from the caller's assignment.
 */
package com.welvefen.tcardbackup.importvcard;

import java.util.ArrayList;

public class Lists {

	public static <E> ArrayList<E> newArrayList() {
		return new ArrayList<E>();
	}
}
