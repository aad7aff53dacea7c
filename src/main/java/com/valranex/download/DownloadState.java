/*
 * Mutable record of one game download: id, url, progress percent and a STATE_ code, starting at 0
 * and STATE_DOWNLOADING.
 */
package com.valranex.download;

public class DownloadState {
	public static final int STATE_SUCCESS =0;
	public static final int STATE_FAIL =1;
	public static final int STATE_DOWNLOADING =2;
	public static final int STATE_PAUSE =3;
	
	public String id;
	public String url;
	public double per;
	public int state;
	
	public DownloadState(String gameId,String gameUrl){
		id = gameId;
		url = gameUrl;
		per = 0;
		state = STATE_DOWNLOADING;
	}
	
	@Override
	public String toString(){
		// For example, mario at 42.5 prints mario|42.5|2.
		return id+"|"+per+"|"+state;
	}
}
