/*
 * Wraps HttpURLConnection for byte-returning GET and POST requests, optionally exchanging headers,
 * plus a file download into a holder object and a multipart file upload. Every method opens its
 * own connection and closes the streams it reads or writes. The exception is upload, which hands
 * the response stream to the caller. The shared static settings control the connect timeout for
 * GET and POST and the copy buffer size for upload.
 */
package com.renreria.impl.other.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

public class HttpUtil{
	/**
	 * Protected so that only subclasses and the package can instantiate it; all members are
	 * static.
	 */
	protected HttpUtil(){}
	/**
	 * Mutable and shared by every caller; only upload reads it, as the size of its file copy
	 * buffer in bytes.
	 */
	public static int buffer_size=8192;
	/**
	 * Connect timeout in milliseconds, 12 seconds by default, applied only by the get and post
	 * methods; download and upload use the connection default.
	 */
	public static int connection_timeout=12000;
	/**
     * Get httpurl getStream func.
     * @see java.net.URL
     * @see java.net.HttpURLConnection
     * @throws IOException
     */
	public static byte[] get(String urlstr)throws IOException{
		URL url=null;
		InputStream in=null;
		HttpURLConnection connect=null;
		try{
			url=new URL(urlstr);
			connect=(HttpURLConnection)url.openConnection();
			connect.setConnectTimeout(connection_timeout);
			connect.setRequestMethod("GET");
			in=connect.getInputStream();
			return IoUtil.getBytes(in);
		} catch(IOException ex) {
            throw ex;
        } finally {
        	if(in!=null){
        		in.close();
        	}
        }
	}
	/**
     * Post data to httpurl getStream func.
     * @see java.net.URL
     * @see java.net.HttpURLConnection
     * @throws IOException
     */
	public static byte[] post(String urlstr,String data)throws IOException{
		URL url=null;
		InputStream in=null;
		OutputStream out=null;
		HttpURLConnection connect=null;
		try{
			url=new URL(urlstr);
			connect=(HttpURLConnection)url.openConnection();
			connect.setConnectTimeout(connection_timeout);
			connect.setRequestMethod("POST");
			connect.setDoOutput(true);
			if(data!=null){
				out=connect.getOutputStream();
				// Encodes the body with the platform default charset, and no Content-Type is set
				// here.
				out.write(data.getBytes());
				out.flush();
			}
			in=connect.getInputStream();
			return IoUtil.getBytes(in);
		} catch(IOException ex) {
            throw ex;
        } finally {
        	if(out!=null){
        		out.close();
        	}
        	if(in!=null){
        		in.close();
        	}
        }
	}
	/**
     * Get httpurl getStream func.
     * @see java.net.URL
     * @see java.net.HttpURLConnection
     * @throws IOException
     */
	public static byte[] get(String urlstr,Map<String,String> requestHeaders,Map<String,String> responseHeaders)throws IOException{
		URL url=null;
		InputStream in=null;
		HttpURLConnection connect=null;
		try{
			url=new URL(urlstr);
			connect=(HttpURLConnection)url.openConnection();
			// Request headers are added before the method is set and the stream is opened, because
			// HttpURLConnection rejects header changes once connected.
			if(requestHeaders!=null){
				for(Map.Entry<String,String> entry:requestHeaders.entrySet()){
					connect.addRequestProperty(entry.getKey(),entry.getValue());
				}
			}
			connect.setConnectTimeout(connection_timeout);
			connect.setRequestMethod("GET");
			in=connect.getInputStream();
			if(responseHeaders!=null){
				// Only the first value of each header is kept. HttpURLConnection reports the
				// status line under a null key, so that entry is copied as well unless the
				// caller's map refuses null keys.
				Map<String,List<String>> headerFields=connect.getHeaderFields();
				for(Map.Entry<String,List<String>> entry:headerFields.entrySet()){
					List<String> value=entry.getValue();
					if(value!=null&&value.size()>0){
						responseHeaders.put(entry.getKey(),value.get(0));
					}
				}
			}
			return IoUtil.getBytes(in);
		} catch(IOException ex) {
            throw ex;
        } finally {
        	if(in!=null){
        		in.close();
        	}
        }
	}
	/**
     * Post data to httpurl getStream func.
     * @see java.net.URL
     * @see java.net.HttpURLConnection
     * @throws IOException
     */
	public static byte[] post(String urlstr,String data,Map<String,String> requestHeaders,Map<String,String> responseHeaders)throws IOException{
		URL url=null;
		InputStream in=null;
		OutputStream out=null;
		HttpURLConnection connect=null;
		try{
			url=new URL(urlstr);
			connect=(HttpURLConnection)url.openConnection();
			if(requestHeaders!=null){
				for(Map.Entry<String,String> entry:requestHeaders.entrySet()){
					connect.addRequestProperty(entry.getKey(),entry.getValue());
				}
			}
			connect.setConnectTimeout(connection_timeout);
			connect.setRequestMethod("POST");
			connect.setDoOutput(true);
			if(data!=null){
				out=connect.getOutputStream();
				out.write(data.getBytes());
				out.flush();
			}
			in=connect.getInputStream();
			// The body is read before the headers are copied, which is the reverse of the
			// header-taking get.
			byte[] bytes=IoUtil.getBytes(in);
			if(responseHeaders!=null){
				Map<String,List<String>> headerFields=connect.getHeaderFields();
				for(Map.Entry<String,List<String>> entry:headerFields.entrySet()){
					List<String> value=entry.getValue();
					if(value!=null&&value.size()>0){
						responseHeaders.put(entry.getKey(),value.get(0));
					}
				}
			}
			return bytes;
		} catch(IOException ex) {
            throw ex;
        } finally {
        	if(out!=null){
        		out.close();
        	}
        	if(in!=null){
        		in.close();
        	}
        }
	}
	
	/**
	 * Plain holder for a download result; the fields are public as well as exposed through
	 * accessors.
	 */
	public static class HttpDownloadFile{
		public String mime;
		public String filename;
		public Long filelength;
		public byte[] data;
		public String getMime(){
			return mime;
		}
		public void setMime(String mime){
			this.mime=mime;
		}
		public String getFilename(){
			return filename;
		}
		public void setFilename(String filename){
			this.filename=filename;
		}
		public Long getFilelength(){
			return filelength;
		}
		public void setFilelength(Long filelength){
			this.filelength=filelength;
		}
		public byte[] getData(){
			return data;
		}
		public void setData(byte[] data){
			this.data=data;
		}
	}
	/**
     *
     * @param url
     * @see java.net.URL
     * @see java.net.HttpURLConnection
     */
    public static HttpDownloadFile download(String url)throws IOException{
    	HttpURLConnection conn=null;
    	InputStream in=null;
        HttpDownloadFile data=new HttpDownloadFile();
        try{
            conn=(HttpURLConnection)new URL(url).openConnection();
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            in=conn.getInputStream();
            // The body is read before the status check, so a non-200 response that still yields a
            // stream ends in a RuntimeException, not an IOException.
            data.data=IoUtil.getBytes(in);
            if(conn.getResponseCode()!=HttpURLConnection.HTTP_OK){
            	throw new RuntimeException("http response code : "+conn.getResponseCode());
            }
            String mime=conn.getHeaderField("Content-Type");
            String content_disposition=conn.getHeaderField("Content-Disposition");
            String filelength=conn.getHeaderField("Content-Length");
            data.mime=mime;
            // Searching for "me=" matches the tail of "filename=". For `attachment;
            // filename="a.txt"`, the text after it is `"a.txt"`, and the first and last characters
            // are dropped to give a.txt.
            if(content_disposition!=null&&content_disposition.lastIndexOf("me=")>=0){
            	String filename=content_disposition.substring(content_disposition.lastIndexOf("me=")+3);
            	data.filename=filename.startsWith("\"")?filename.substring(1,filename.length()-1):filename;
            }
            if(filelength!=null){
            	// A non-numeric Content-Length throws NumberFormatException to the caller.
            	data.filelength=Long.parseLong(filelength);
            }
        }catch(IOException ex){
        	throw ex;
        }finally{
        	// Close failures are swallowed, including when no stream was opened.
        	try{
        		in.close();
        	}catch(Exception e){}
        }
        return data;
    }
    
    /**
     * Sends one file as a multipart/form-data POST and returns the response stream, which the
     * caller must close. A missing file fails with FileNotFoundException before any connection is
     * opened. Null values for name, filename and mime fall back to "file", the file's own name and
     * application/octet-stream.
     */
    public static InputStream upload(String urlstr,String filepath,String name,String filename,String mime)throws IOException{
    	File file=new File(filepath);
    	if(!file.exists()){
    		throw new FileNotFoundException(filepath);
    	}
    	URL url=new URL(urlstr);
    	HttpURLConnection con=(HttpURLConnection)url.openConnection();
    	con.setRequestMethod("POST");
    	con.setDoInput(true);
    	con.setDoOutput(true);
    	con.setUseCaches(false);
    	
    	// The boundary is "------" plus the current epoch millis, so it differs between calls made
    	// in different milliseconds.
    	String boundary="------"+System.currentTimeMillis();//boundary string for multipart request
    	
    	name=name==null?"file":name;
    	filename=filename==null?file.getName():filename;
    	mime=mime==null?"application/octet-stream":mime;
    	//build content disposition post data part
    	StringBuilder payload=new StringBuilder();
    	payload.append("--");
    	payload.append(boundary);
    	payload.append("\r\n");
    	payload.append("Content-Disposition: form-data; name=\"").append(name).append("\"; filename=\"").append(filename).append("\"\r\n");
    	payload.append("Content-Type: ").append(mime).append("\r\n\r\n");
    	
    	String tail="\r\n--"+boundary+"--\r\n";//enclosing string for multipart request
    	//calculate content length
    	byte[] payload_bytes=payload.toString().getBytes("UTF-8"),
    			tail_bytes=tail.getBytes("UTF-8");
    	// The declared length must equal the bytes written: header part, then raw file bytes, then
    	// the closing boundary. For example, a 100-byte header, a 1000-byte file and a 30-byte
    	// tail give 1130.
    	long content_length=payload_bytes.length+file.length()+tail_bytes.length;
    	
        con.setRequestProperty("Connection","keep-alive");
        con.setRequestProperty("Charset","UTF-8");
        con.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);
        con.setRequestProperty("Content-Length",Long.toString(content_length));
        //write data
        OutputStream out=null;
        InputStream filein=null;
        try{
        	out=con.getOutputStream();
        	filein=new FileInputStream(file);
        	//write head
        	out.write(payload_bytes);
        	//write body
        	int bytecount=0;
        	byte[] buffer=new byte[buffer_size];
        	// Copies the file in chunks of buffer_size until read returns -1; a zero-length read
        	// also ends the loop.
        	while(true){
        		bytecount=filein.read(buffer);
        		if(bytecount<=0){
        			break;
        		}
        		out.write(buffer,0,bytecount);
        	}
        	//write tail
        	out.write(tail_bytes);
        	out.flush();
        }catch(IOException ex){
        	throw ex;
        }finally{
        	if(filein!=null){
        		filein.close();
        	}
        	if(out!=null){
        		out.close();
        	}
        }
        // The response is requested only after the request body is fully written and the output
        // stream is closed.
        return con.getInputStream();
    }
    /**
     * Uses every default: field name "file", the file's own name and a generic binary MIME type.
     */
    public static InputStream upload(String urlstr,String filepath)throws IOException{
    	return upload(urlstr,filepath,null,null,null);
    }
}
