/*
 * Downloads message attachments, or their thumbnails, by sending form-encoded POST requests and
 * saves the body under a fixed folder on external storage. The file name is the attachment name,
 * so an existing file with that name is returned without any request being made. getmessagefile
 * and getImageThumb send the same fields, except that the thumbnail call adds THUMB=1 and writes
 * to the Temp folder. Both first pass the name through fileInFolder, which rejects names that
 * resolve outside the target folder. They then read the whole response into memory with
 * ReadInputStream before writing it out. Both return the file path even when the download did not
 * produce a file.
 */
package com.td.lib;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class DownloadFile {
	/**
	 * The three folder names are joined into the paths below once, when the class loads.
	 */
	static String FirstFolder ="TongDa";    

	static 	String SecondFolder ="MessageAttach";
	static 	String TempFolder = "Temp";

	/**
	 * Root folder on external storage. For example, with storage at /sdcard it becomes
	 * /sdcard/TongDa/.
	 */
	static String ALBUM_PATH=Environment.getExternalStorageDirectory()+File.separator+FirstFolder+File.separator;//文件存储文件夹根目录
	static String Second_PATH=ALBUM_PATH + SecondFolder+File.separator; 
	static String Temp_PATH=ALBUM_PATH + TempFolder+File.separator;
	
	public static String getmessagefile(String url,String Psession, String attachment_id, String attachment_name) throws Exception{
		InputStream istream = null;
		File tongdaroot= new File(ALBUM_PATH);
		if(!tongdaroot.exists()){
			// mkdir creates only one level, so the root must exist before the subfolder below can
			// be made.
			tongdaroot.mkdir();
		}
		File audioRecPath = new File(Second_PATH);
		if(!audioRecPath.exists()){
			audioRecPath.mkdir();
		}
		String name=attachment_name;
		File file = fileInFolder(audioRecPath, name);
		// Cached copies are keyed by attachment name only, so two attachments with the same name
		// share one file.
		if(!file.exists()){
			HttpPost NewsContentRequest2 = new HttpPost(url+"/ispirit/im/down.php");	//定义HttpPost请求
		      List<NameValuePair> params = new ArrayList<NameValuePair>();			//新建list集合
		      params.add(new BasicNameValuePair("P",Psession));		//添加要传递的参数名称和值
		      params.add(new BasicNameValuePair("ATTACHMENT_ID", attachment_id));
		      params.add(new BasicNameValuePair("ATTACHMENT_NAME", attachment_name));
		      try
				{
		             HttpEntity entity=new UrlEncodedFormEntity(params, "UTF-8");	//编码参数
		             NewsContentRequest2.setEntity(entity);			//设置参数
		             HttpClient httpClient = new DefaultHttpClient();
		             HttpResponse httpResponse=httpClient.execute(NewsContentRequest2);	//执行POST请求
		             // Only a 200 reply sets istream. Any other status, or an exception from the
		             // request, leaves it null.
		             if (httpResponse.getStatusLine().getStatusCode() == 200) { 	//如果回复OK
		            	 
		            	 istream = httpResponse.getEntity().getContent();		//获取回复内容流
		             }	
		         }catch(Exception e){
		        	 
		             e.printStackTrace();
		         }
			// The stream is read before the file is created, so if istream is null the read throws
			// and no empty file is left behind for later calls to take as downloaded.
			try {
				byte[] myByte = ReadInputStream(istream);			
				file.createNewFile();
				FileOutputStream outStream = new FileOutputStream(file);
				outStream.write(myByte);
				outStream.close();
				istream.close();
			}catch (IOException e) {
	             e.printStackTrace();
			}
		}
		// The path is returned even if nothing was written, so callers must check that the file
		// exists.
		return file.getPath();
	}
	
	public static String getImageThumb(String url,String Psession, String attachment_id, String attachment_name) throws Exception{
		InputStream istream = null;
		File tongdaroot= new File(ALBUM_PATH);
		if(!tongdaroot.exists()){
			tongdaroot.mkdir();
		}
		File audioRecPath = new File(Temp_PATH);
		if(!audioRecPath.exists()){
			audioRecPath.mkdir();
		}
		String name=attachment_name;
		File file = fileInFolder(audioRecPath, name);
		if(!file.exists()){
			HttpPost NewsContentRequest2 = new HttpPost(url+"/ispirit/im/down.php");	//定义HttpPost请求
		      List<NameValuePair> params = new ArrayList<NameValuePair>();			//新建list集合
		      params.add(new BasicNameValuePair("P",Psession));		//添加要传递的参数名称和值
		      params.add(new BasicNameValuePair("ATTACHMENT_ID", attachment_id));
		      params.add(new BasicNameValuePair("ATTACHMENT_NAME", attachment_name));
		      // Extra field that separates this request from getmessagefile's.
		      params.add(new BasicNameValuePair("THUMB", "1"));
		      try
				{
		             HttpEntity entity=new UrlEncodedFormEntity(params, "UTF-8");	//编码参数
		             NewsContentRequest2.setEntity(entity);			//设置参数
		             HttpClient httpClient = new DefaultHttpClient();
		             HttpResponse httpResponse=httpClient.execute(NewsContentRequest2);	//执行POST请求
		             if (httpResponse.getStatusLine().getStatusCode() == 200) { 	//如果回复OK
		            	 
		            	 istream = httpResponse.getEntity().getContent();		//获取回复内容流
		             }	
		         }catch(Exception e){
		        	 
		             e.printStackTrace();
		         }
			// Same read-then-create order as in getmessagefile: a null stream throws before any
			// file is created.
			try {
				byte[] myByte = ReadInputStream(istream);			
				file.createNewFile();
				FileOutputStream outStream = new FileOutputStream(file);
				outStream.write(myByte);
				outStream.close();
				istream.close();
			}catch (IOException e) {
	             e.printStackTrace();
			}
		}
		return file.getPath();
	}
	
	/**
	 * Throws IOException before any request or file is made, and both download methods pass it on
	 * to their callers.
	 */
	private static File fileInFolder(File folder, String name) throws IOException{
		File file = new File(folder.getPath()+"/"+name);
		// The trailing separator stops a sibling folder from matching the prefix. For example,
		// ".../MessageAttachX/a" does not start with ".../MessageAttach/". A name such as
		// "../a.png" resolves outside the folder and throws.
		String base = folder.getCanonicalPath() + File.separator;
		if(!file.getCanonicalPath().startsWith(base)){
			throw new IOException("Invalid attachment name: " + name);
		}
		return file;
	}
	
	/**
	 * Reads in 1024-byte chunks until read returns -1, then returns every byte as one array held
	 * in memory. The input stream is closed here. A null stream throws NullPointerException.
	 */
	public static byte[] ReadInputStream(InputStream inputStream) throws Exception{
		ByteArrayOutputStream outstream = new ByteArrayOutputStream();
		byte[] buffer=new byte[1024];
		while(true){
			int len = inputStream.read(buffer);
			if(len==-1)
				break;
			outstream.write(buffer, 0, len);
		}
		inputStream.close();
		return outstream.toByteArray();
	}
}
