package com.huawei.android.pushselfshow.messaging;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.huawei.android.pushselfshow.richpush.tools.TempFileHelper;
import com.huawei.android.pushselfshow.utils.LogUtil;
import com.huawei.android.pushselfshow.utils.PushUtil;
import com.huawei.android.pushselfshow.utils.download.MmsDownloader;
import com.huawei.android.pushselfshow.utils.download.ZipExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Builds an MMS from a downloaded zip and writes it into the mms provider. If a download or unzip
 * step fails, the whole download is tried again.
 */
public class MmsInserter {
	
	private Context context;

	private String from = null;

	private String address = null;

	private String subject = null;

	private String downloadUrl = null;

	/**
	 * Shared by all instances and filled only once. Keys are lower-case file suffixes, and a part
	 * whose suffix is not a key makes the whole insert fail.
	 */
	private static HashMap mimeTypes = new HashMap();

	private final Uri mmsUri = Uri.parse("content://mms");

	private int retryCount;

	public MmsInserter(Context context, String from, String address,
			String subject, String downloadUrl,int retryCount) {
		this.context = context;
		this.from = from;
		this.address = address;
		this.subject = subject;
		this.downloadUrl = downloadUrl;
		// Total number of attempts. Zero or a negative value still allows one attempt.
		this.retryCount=retryCount;
		initMimeTypes();
	}

	/**
	 * 目录文件大小
	 * 
	 * @param dir 目录
	 * @return 目录文件大小
	 */
	private long directorySize(File dir) {
		// Counts only regular files directly inside dir and does not descend into subdirectories.
		// A null, non-directory or unlistable dir gives 0.
		long result = 0;
		if (null == dir || !dir.isDirectory()) {
			return result;
		}
		File[] fileList = dir.listFiles();
		if (null == fileList) {
			return result;
		}
		for (File currentFile : fileList) {
			if (currentFile.isFile()) {
				result += currentFile.length();
			}
		}
		return result;
	}
    /***
     * 生成需要插入数据库的数据内容
     * 
     * @param threadId 插入彩信所使用的thread id
     * @param type 插入彩信所使用的type
     * @param subject 插入彩信所使用的subject
     * @param size 插入彩信的大小
     * @return 插入的数据
     */
	private ContentValues buildMmsValues(long threadId, int type,
			String subject, long size) {
		ContentValues mmsValues = new ContentValues();
		mmsValues.put("thread_id", threadId);
		mmsValues.put("msg_box", type); // 邮件状态，1接收，2发送
		mmsValues.put("read", 0);
		// Stored in seconds, while the sms table takes milliseconds.
		mmsValues
				.put("date", Long.valueOf(System.currentTimeMillis() / 1000L));
		try {
			// The UTF-8 bytes are re-read as ISO-8859-1, one char per byte, so every byte survives
			// unchanged. A null subject throws here, and the row is then stored with no sub
			// column.
			String str = new String(subject.getBytes("UTF-8"), "iso-8859-1");
			mmsValues.put("sub", str);
		} catch (Exception e) {
			LogUtil.debug("PushSelfShowLog", "change subject encode fail", e );
		}
		mmsValues.put("sub_cs", 106); // 0x6a
		mmsValues.put("ct_t", "application/vnd.wap.multipart.related");
		mmsValues.put("m_cls", "informational");
		mmsValues.put("m_type", 132); // 132 为RETRIEVE CONF
		mmsValues.put("m_size", size);
		mmsValues.put("pri", String.valueOf( 129));
		mmsValues.put("rr", String.valueOf( 129));
		mmsValues.put("d_rpt", String.valueOf( 129));
		SecureRandom localRandom = new SecureRandom();
		// Both ids are random in 0..199999 and are not checked for uniqueness.
		mmsValues.put("m_id", String.valueOf(localRandom.nextInt(200000)));
		mmsValues.put("tr_id", String.valueOf(localRandom.nextInt(200000)));
		return mmsValues;
	}
	/**
	 * 插入彩信一个part
	 */
	private Boolean insertPart(int part, String hSuffix, String fileName,
			String filePath, long mid, Uri uri) {
		try {
			ContentValues localContentValues = new ContentValues();
			localContentValues.put("seq", part);
			localContentValues.put("name", fileName);
			localContentValues.put("chset", 106); 
			localContentValues.put("cid", fileName);
			localContentValues.put("cl", fileName);
			localContentValues.put("mid", mid);

			// Checked before any row is written, so an unknown suffix leaves no part row behind.
			if (!mimeTypes.containsKey(hSuffix)) {
				LogUtil.debug("PushSelfShowLog", "hSuffix don't containsKey "
						+ hSuffix);
				return Boolean.valueOf(false);
			}
			
			// Text-like parts carry their content in the text column. All other parts first insert
			// an empty part row and then stream the file into the uri returned for it.
			if ("smil".equals(hSuffix)||"txt".equals(hSuffix)||"text".equals(hSuffix)) {
					localContentValues.put("ct", (String) mimeTypes.get(hSuffix));
					// readFile returns null on any read error, which stores a null text.
					localContentValues.put("text", readFile(filePath, "UTF-8")); 
					context.getContentResolver().insert(uri,localContentValues);
			} else {	
					localContentValues.put("ct", (String) mimeTypes.get(hSuffix));
					
					Uri localUri = context.getContentResolver().insert(uri, localContentValues);
					// A null uri from insert also counts as failure here. A part row that was
					// already inserted is not removed when the copy fails.
					if (!copyFileToUri(localUri, filePath)) {
						LogUtil.error("PushSelfShowLog", "write " + filePath + " failed");
						return Boolean.valueOf(false);
					}			
						
			}
			return Boolean.valueOf(true);
		} catch (Exception e) {
			LogUtil.warn("PushSelfShowLog", "insert mms part fail ,info :" + e.toString(), e );
			return Boolean.valueOf(false);
		}
	}
	/**
	 * 拷贝文件到Uri标定的内容区域
	 */
	private boolean copyFileToUri(Uri destUri, String filePath) {
		// Returns true only when the whole file was copied and both streams closed without error.
		boolean result =false;		
		if (destUri == null || TextUtils.isEmpty(filePath)) {
			LogUtil.info("PushSelfShowLog", "param invalid");
			return result;
		}
		InputStream inputStream = null;
		OutputStream outputStream = null;
		try {
			inputStream = new FileInputStream(filePath);
		
			outputStream = this.context.getContentResolver().openOutputStream(destUri);
			// The input stream opened above is still closed by the finally block.
			if (outputStream == null) {
				LogUtil.info("PushSelfShowLog", "openOutputStream error");
				return result;
			}
			
			byte[] buffer = new byte[1024];
			int len;
			while (true) {
				len = inputStream.read(buffer,0,buffer.length);
				if (-1 == len) {
					break;
				}
				outputStream.write(buffer, 0, len);					
			}
			result = true;
		} catch (FileNotFoundException e) {
			LogUtil.warn("", "failed to found file?", e );
			return result;
		} catch (IOException e) {
			LogUtil.warn("", "write failed..", e );
			return result;
		}finally{
			// a failed close makes the copy count as failed
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					LogUtil.error("", "close failed...");
					result = false;
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (Exception e) {
					LogUtil.error("", "close failed...");
					result = false;
				}
			}
		}			
		return result;
	}
	/**
	 * 读指定的文件，以字符串的形式返回文本内容
	 * 
	 * @param filePath
	 *            源文件路径
	 * @param charsetName
	 *            编码
	 * @return 文本内容
	 */
	public String readFile(String filePath, String charsetName) {	
		// Returns null if the file cannot be opened or read, or if the charset is unknown.
		String content = null;
		File file = new File(filePath);

		FileInputStream fis = null;
		BufferedReader reader = null;
		try {
			fis = new FileInputStream(file);
			reader = new BufferedReader(new InputStreamReader(fis, charsetName));
			StringBuffer strBuf = new StringBuffer();
			String line = null;
			// readLine strips line terminators, so each line is followed by "\n" again.
			while ((line = reader.readLine()) != null) {

				strBuf.append(line).append("\n");

			}
			LogUtil.debug("PushSelfShowLog", "file:" + filePath + ",content:"
					+ strBuf.toString());
			content = strBuf.toString();
		} catch (Exception e) {
			LogUtil.warn("PushSelfShowLog", "read file " + filePath + " error", e );
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
					LogUtil.warn("PushSelfShowLog", "fis.close() error", e );
				}
			}
			if (reader != null) {
				try {				
					reader.close();
				} catch (Exception e) {
					LogUtil.warn("PushSelfShowLog", "reader.close() error",
							e );
				}
			}	
		}		
		return content;
	}

	/***
	 * 初始化彩信内容的部分类型
	 */
	public void initMimeTypes() {
		// Fills the map only while it is empty. This check is not synchronized.
		if (mimeTypes.size() <= 0) {
			mimeTypes.put("smil", "application/smil");

			// Text types
			mimeTypes.put("txt", "text/plain");
			mimeTypes.put("text", "text/plain");

			// Image types
			mimeTypes.put("jpg", "image/jpeg");
			mimeTypes.put("jpeg", "image/jpeg");
			mimeTypes.put("jpe", "image/jpeg");
			mimeTypes.put("gif", "image/gif");
			mimeTypes.put("png", "image/png");
			mimeTypes.put("bmp", "image/bmp");

			// audio types
			mimeTypes.put("mp3", "audio/mp3");
			mimeTypes.put("wma", "audio/wma");
			mimeTypes.put("ogg", "audio/ogg");
			mimeTypes.put("wav", "audio/wav");
			mimeTypes.put("mid", "audio/mid");

			// video types
			mimeTypes.put("3gp", "video/3gpp");
			mimeTypes.put("3gpp", "video/3gpp");
			mimeTypes.put("avi", "video/avi");
			mimeTypes.put("wmv", "video/wmv");
			mimeTypes.put("rmvb", "video/rmvb");
			mimeTypes.put("rm", "video/rm");
		}
	}
	/**
	 * 保存彩信内容到数据库
	 * 
	 * @param parts
	 *            下载整理的数据
	 * @return 保存成功与否
	 */
	public boolean insertMms(String smilPath, HashMap parts, long allFileSize) {
		// The sender's thread message count is read before and after the insert, and only a grown
		// count counts as success. The smil part goes in first with seq -1, and every other part
		// gets seq 0. Rows already written stay in place when a later step fails.
		ThreadQuery beforeQuery;
		try {
			beforeQuery = new ThreadQuery();
			beforeQuery.queryThread(context, from);
			// A thread id of -1 means the lookup failed, so nothing is inserted.
			if (beforeQuery.getThreadId() > 0) {
				LogUtil.debug("PushSelfShowLog", "thread id = "
						+ beforeQuery.getThreadId() + " and msg count is "
						+ beforeQuery.getMsgCount() );
				ContentValues mmsValues = buildMmsValues(
						beforeQuery.getThreadId(), 1, subject, allFileSize);
				// A null insert result makes parseId throw, which is caught below and returns
				// false.
				long insertId = ContentUris.parseId(context
						.getContentResolver().insert(mmsUri, mmsValues));
				LogUtil.debug("PushSelfShowLog", "the pduId is" + insertId);
				Uri localUri = Uri.parse("content://mms/" + insertId + "/part");
				if (true == insertPart(-1, "smil", "smil", smilPath, insertId,
						localUri)) {
					LogUtil.debug("PushSelfShowLog", "insert smil file success");
				    Iterator fileIte = parts.entrySet().iterator();
					while (fileIte.hasNext()) {
						Map.Entry entry = (Map.Entry) fileIte.next();					
						String name =(String) entry.getKey();
						String path = (String) entry.getValue();
					    // A name without a dot uses the whole name as its suffix, e.g. "README"
					    // gives "readme". That suffix has no MIME type, so the insert fails.
					    String hSuffix = name.substring(name.lastIndexOf(".") + 1, name.length())
						      		.toLowerCase(Locale.getDefault());
					    if (!insertPart(0, hSuffix, name, path,
							insertId, localUri)) {
						   // One failed part aborts the whole message.
						   return false;
					    }
					    LogUtil.debug("PushSelfShowLog", "insert " + name + " file success");
					}
					
					LogUtil.debug("PushSelfShowLog", "add address to addr tb");
					
					ContentValues addrValue = new ContentValues();
					// msg_id关联彩信
					addrValue.put("msg_id", Long.valueOf(insertId));
					// A null or empty address falls back to a fixed string, stored with the same
					// byte conversion as the subject.
					if (address != null && address.length() > 0) {
						String temp = new String(address.getBytes("UTF-8"), "iso-8859-1");
						addrValue.put("address", temp);
					} else {
						String temp = new String("\u672c\u673a".getBytes("UTF-8"), "iso-8859-1");
						addrValue.put("address", temp);
					}	
					
					//type=151 目标方向
					addrValue.put("type", "151");
					addrValue.put("charset", 106);
					context.getContentResolver().insert(Uri.parse("content://mms/"+ insertId + "/addr"),
							addrValue);
					// The same ContentValues is reused for the sender row.
					addrValue.clear();
					addrValue.put("msg_id", Long.valueOf(insertId));
					addrValue.put("address", new String(from.getBytes("UTF-8"), "iso-8859-1"));
					// type=137 源方向
					addrValue.put("type", "137");
					addrValue.put("charset", 106);
					context.getContentResolver().insert(Uri.parse("content://mms/" + insertId + "/addr"),
							addrValue);
				
					ThreadQuery afterInsert = new ThreadQuery();
					afterInsert.queryThread(context, from);
					LogUtil.debug("PushSelfShowLog", "threadAfter,thread id = "
							+ afterInsert.getThreadId() + " and msg count is "
							+ afterInsert.getMsgCount());
					// An unchanged count also fails, e.g. 5 before and 5 after returns false even
					// if rows were written.
					if (afterInsert.getMsgCount() > beforeQuery.getMsgCount()) {
						LogUtil.debug("PushSelfShowLog", "insert mms success ");
						return true;
					}
					else {
					    LogUtil.debug("PushSelfShowLog", "query count failed ,insert result is unknow " );	
					    return false;
					}					
				}
				else {
					LogUtil.debug("PushSelfShowLog", "insert smil file fail");	
					return false;
				}				
			} else {
				LogUtil.debug("PushSelfShowLog", "query threadID failed ,insert result is failed " );	
				return false;
			}
		} catch (Exception e) {
			LogUtil.debug("PushSelfShowLog", "createMMS  failed ", e);	
		}	
		return false;
	}
	/**
	 * 下载彩信附件并解压缩到目录下面
	 * 
	 */
	public boolean downloadAndInsert() {
		// Returns before any status is set.
		if (context == null || from == null || downloadUrl == null) {
			LogUtil.debug("PushSelfShowLog", "before insertMMS ,param is ilegle ,context = "
							+ context
							+ ",m_from = "
							+ from
							+ ",downLoadUrl = "
							+ downloadUrl);

		    return false;
		}
	
		// Each retry sets status 0 again.
		PushUtil.setMessageStatus(context, 0);
		try {
			MmsDownloader downloader = new MmsDownloader();
			String downloadFile = TempFileHelper
					.createFileName("application/zip");

			String filePath = downloader.download(context, downloadUrl,
					downloadFile);
			
			// 下载彩信或者彩信解压缩失效，则彩信发送失败
			if (filePath != null && filePath.length() > 0) {
				LogUtil.debug("PushSelfShowLog", "download mms file successed ,try to unzip file,file path is "
								+ filePath);
				
				int position = filePath.lastIndexOf("/");
				// Unzips next to the zip, keeping the trailing slash, e.g. "/a/b/x.zip" gives
				// "/a/b/".
				String unZipTo = filePath.substring(0, position + 1);
				
				new ZipExtractor(filePath, unZipTo).extract();
				
				HashMap paraMap = new HashMap();
				File fileOut = new File(unZipTo);
				File[] fileList = fileOut.listFiles();
				if (fileList == null) {
					// Returns false at once, with no retry and no status 1.
					return false;
				}
				
				File currentFile = null;
				String smilPath = "";
				// Every entry in the directory is scanned. Only the last smil found is kept, and
				// zip files are skipped.
				for (int i = 0; i < fileList.length; i++) {
					
					currentFile = fileList[i];
					// 将得到的附件添加到集合中
					String name = currentFile.getName();
					String hSuffix = name.substring(name.lastIndexOf(".") + 1,
							name.length()).toLowerCase(Locale.getDefault());
					if ("smil".equals(hSuffix)) {
						smilPath = currentFile.getAbsolutePath();
					} else if (!"zip".equals(hSuffix)) {
						paraMap.put(name, currentFile.getAbsolutePath());
					}
					LogUtil.debug("PushSelfShowLog", "file name  "
							+ currentFile.getAbsolutePath());
				}
				if (smilPath.length() > 0) {
					// The downloaded zip sits in the same directory, so its size is taken off.
					long allFileSize = directorySize(new File(unZipTo)) - new File(filePath).length();
					LogUtil.debug("PushSelfShowLog", "all file size = " + allFileSize);
					
					// The result of insertMms is returned as is, so a false here triggers no retry
					// and no status 1.
					return insertMms(smilPath, paraMap, allFileSize);
				
				} else {
					// 没有找到smil文件，为失败
					PushUtil.deleteDirectory(new File(unZipTo));
				}
				
			} else {
				LogUtil.debug("PushSelfShowLog", "download mms file failed");
			}
		} catch (Exception e) {
			LogUtil.debug("PushSelfShowLog", "download err" + e.toString());
		}
		// With retryCount 3, the calls run with 3, then 2, then 1, giving three attempts in all.
		// Every level that fails sets status 1 as it returns.
		retryCount = retryCount > 0 ? retryCount : 1;
		if (--retryCount > 0 && downloadAndInsert()) {	
									
		} else {
			PushUtil.setMessageStatus(context, 1);
			return false;
		}
		return true;
	}
}
