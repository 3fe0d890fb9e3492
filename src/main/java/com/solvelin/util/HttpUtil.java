/*
 * Blocking HTTP helpers for downloading to a file, fetching text and posting text, each with
 * 10-second connect and read timeouts. They share readBytes, which reads a body of known length
 * exactly or grows a buffer when the length is unknown. Failures are printed and reported as a
 * null or empty result rather than thrown.
 */
package com.solvelin.util;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class HttpUtil {
	public static File downloadFile(String path,String fileName, String url){
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		disableKeepAlive();
		HttpURLConnection conn = null;
		File file = new File(path);
		// Creates the target folder and removes any old copy so the download starts from an empty
		// file.
		if(!file.exists()){
			file.mkdirs();
		}
		file = new File(path,fileName);
		if(file.exists()){
			file.delete();
		}
		file = new File(path,fileName);
		try {	
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			in = new BufferedInputStream(conn.getInputStream(),8192);
			out = new BufferedOutputStream(new FileOutputStream(file),8192);
			int data = -1;
			// Copies one byte at a time; the 8 KB buffers on both streams keep this from reaching
			// the network or disk per byte.
			while((data = in.read()) != -1){
				out.write(data);
			}					
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(conn != null){
				conn.disconnect();
			}
			try {
				if(out != null){out.close();}
				if(in != null){in.close();}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Null only if the file was never created, e.g. when the connection failed before the
		// output stream opened.
		if(file.exists()){
			return file;
		}else{
			return null;
		}		
	}
	public static String fetchString(String url){	
		BufferedInputStream in = null;
		disableKeepAlive();
		HttpURLConnection conn = null;
		byte[] b = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			in = new BufferedInputStream(conn.getInputStream());
			// getContentLength returns -1 when the length is unknown, which selects the growing
			// path of readBytes.
			b = readBytes(conn.getContentLength(),in);				
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(conn != null){
				conn.disconnect();
			}
			if(in != null){
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if(b != null){		
			// Bytes are decoded with the platform default charset; a failed request returns null.
			return new String(b);
		}else{
			return null;
		}
	}
	public static String postString(String url, String content){

		disableKeepAlive();
		HttpURLConnection conn = null;
		BufferedOutputStream out;
		BufferedInputStream in;
		byte[] b = null;

		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			
			out = new BufferedOutputStream(conn.getOutputStream());
			out.write(content.getBytes());
			out.flush();
			out.close();
						
			in = new BufferedInputStream(conn.getInputStream());
			// Always reads to end of stream, since the reply length is not taken from the
			// response.
			b = readBytes(-1,in);
			in.close();		
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// Unlike fetchString, failures here yield an empty string, not null.
			return "";
		} catch (ProtocolException e) {
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}finally{
			if(conn != null){
				conn.disconnect();
			}
		}
		if(b != null){
			return new String(b);
		}else{
			return "";
		}
	}
	
	public static void disableKeepAlive(){
		/* HTTP keep-alive is turned off below API level 8 */
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.FROYO){
			System.setProperty("http.keepAlive", "false");
		}
	}
	public static byte[] readBytes(int capacity, BufferedInputStream in){
		byte[] b = null;
		try{
			// With a known capacity the loop fills exactly that many bytes, and an early end of
			// stream throws EOFException, caught below.
			if(capacity != -1){
				b = new byte[capacity];
				int offset = 0;
				while(capacity > 0){
					int len = in.read(b, offset, capacity);
					if(len < 0){
						throw new EOFException();
					}
					offset += len;
					capacity -= len;
				}					
			}else{
				// Unknown length: the buffer grows by 512 bytes each time it fills, and end of
				// stream returns a copy trimmed to offset. A 1200-byte body fills 512, grows to
				// 1024, fills, grows to 1536, reads 176 more, then is trimmed to 1200.
				b = new byte[512];
				int offset = 0;
				int extend = 512; 
				while(true){
					while(extend > 0){
						int len = in.read(b, offset, extend);
						if(len < 0){
							byte[] newByte = new byte[offset];
							System.arraycopy(b, 0, newByte, 0, offset);
							return newByte;
						}else{
							offset += len;
							extend -= len;
						}
					}
					byte[] newByte = new byte[b.length + 512];
					System.arraycopy(b, 0, newByte, 0, b.length);
					b = newByte;
					extend = 512;
				}
			}
		}catch (IOException e) {
			e.printStackTrace();
			if(capacity == -1){
				// a read of unknown length that failed yields nothing
				return null;
			}
		}
		return b;		
	}

}
