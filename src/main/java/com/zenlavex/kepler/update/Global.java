/*
 * Shared static update state: installed and server version codes, download folder.
 */
package com.zenlavex.kepler.update;

public class Global {

	public static int localVersion = 0;
	public static int serverVersion = 0;
	public static  String downloadDir = "/kepler/download/";

}
