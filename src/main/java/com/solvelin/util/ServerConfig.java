/*
 * Holds the API base URL process-wide; setUrl accepts only values starting with "http" and
 * otherwise restores the default.
 */
package com.solvelin.util;

public class ServerConfig {
	private static String url = "http://api.example";
	public static String getUrl(){
		synchronized(url){
			return url;
		}
	}
	public static void setUrl(String value){
		synchronized(url){
			if(value != null && value.matches("http.*")){
				url = value;
			}else{
				url = "http://api.example";
			}
		}
	}
}
