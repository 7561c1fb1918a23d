/*
 * Stand-in for the ad service's client library, which can't be had here. It keeps the app id
 * that UIRootActivity hands it and shows no ad.
 */
package cn.appmedia.ad;

public class AdManager {

	private static String aid;

	public static void setAid(String id) {
		aid = id;
	}
}
