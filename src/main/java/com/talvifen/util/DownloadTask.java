/*
 * Downloads one attachment by id on an AsyncTask worker thread. Back on the main thread, it
 * records the result in the attachments provider and reports it. downloadFile names the local file
 * from the attachment row's type column, or uses .txt for download type 1. It then fetches the
 * file in resumable passes and, when locking is on, replaces the plain file with an encrypted
 * lock_ copy. Progress lives in instance fields shared by downloadFile, applyHeaders and
 * finishDownload, so one instance serves one download. The Handler turns finishDownload's messages
 * into a network prompt, error toasts, file opening and the listener callback.
 */
package com.talvifen.util;

import com.talvifen.net.ServerAddress;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.talvifen.pn.R;
import com.talvifen.provider.QPIPhoneProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class DownloadTask extends AsyncTask<String, Void, String> {

	private static final int HANDLE_OPEN_FILE = 0x111;
	private static final int HANDLE_ERROR = 0x109;
	private static final int HANDLE_CALL_BACK = 0x112;
	private static final long BLOCK_SIZE = Long.MAX_VALUE;
	private static int TIME_OUT_MILLIS = 2 * 60 * 1000;

	private Context mContext = null;
	private Handler mHandler = null;

	private DownloadListener listener = null;

	private String fileId = null;
	private String imagePath = null;
	private File imageFile = null;
	private long startPoint = 0;
	private boolean isEnd = false;
	/**
	 * Starts at "5" and changes only through a resultcode header; finishDownload forwards it to
	 * the error toast when no path comes back.
	 */
	private String downloadResultCode = "5";
	private String lockFilePath = null;

	public boolean mShouldLockFile = true;
	public boolean shouldOpenAfterDownloaded = true;
	private int mDownloadType = 0;

	@Override
	protected String doInBackground(String... params) {

		return runDownload(params);
	}

	@Override
	protected void onPostExecute(String result) {

		handleResult(result);
	}

	public DownloadTask(Context context) {
		setup(context, true);

	}

	public DownloadTask(Context context, boolean shouldOpenAfterDownloaded) {
		configure(context, shouldOpenAfterDownloaded, true, 0);
	}

	private void setup(Context context, boolean shouldOpenAfterDownloaded) {
		configure(context, shouldOpenAfterDownloaded, true, 0);
	}

	/**
	 * new Handler() binds to the Looper of the constructing thread, so the task must be built on
	 * the main thread for the toasts and file opening to run there. With shouldOpenAfterDownloaded
	 * false, no handler exists and finishDownload calls the listener directly.
	 */
	private void configure(Context context, boolean shouldOpenAfterDownloaded, boolean shouldLockFile, int type) {
		mContext = context;
		this.shouldOpenAfterDownloaded = shouldOpenAfterDownloaded;
		mShouldLockFile = shouldLockFile;
		mDownloadType = type;

		if (shouldOpenAfterDownloaded) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
						// no network connection
						case 33: {
							AppUtils.checkNetworkOrPrompt(mContext);
							break;
						}
						// Only codes "2", "3", "4" and "5" produce a toast; "4" and "5" share the
						// download_failed text, and any other code stays silent.
						case HANDLE_ERROR: {
							String code = msg.obj.toString();
							if ("3".equals(code)) {
								Toast.makeText(mContext, AppUtils.getResString(mContext, R.string.file_not_exsit), Toast.LENGTH_SHORT).show();
							} else if ("2".equals(code)) {
								Toast.makeText(mContext, AppUtils.getResString(mContext, R.string.file_id_error), Toast.LENGTH_SHORT).show();
							} else if ("5".equals(code)) {
								Toast.makeText(mContext, AppUtils.getResString(mContext, R.string.download_failed), Toast.LENGTH_SHORT).show();
							} else if ("4".equals(code)) {
								Toast.makeText(mContext, AppUtils.getResString(mContext, R.string.download_failed), Toast.LENGTH_SHORT).show();
							}
							break;
						}
						case HANDLE_OPEN_FILE: {
							String imgPath = msg.obj.toString();
							AppUtils.openLockedFile(imgPath, mContext, mShouldLockFile, null);

							break;
						}
						// Queued after any open or error message, so the listener runs only once
						// those have been handled.
						case HANDLE_CALL_BACK: {
							if (listener != null) {
								listener.onDownloadComplete();
							}
							break;
						}
						default: {
							break;
						}
					}
				}

			};
		}

	}

	public void setListener(DownloadListener listener) {
		this.listener = listener;
	}

	protected String runDownload(String... params) {
		fileId = params[0];
		return download(fileId);
	}

	protected void handleResult(String result) {
		super.onPostExecute(result);
		finishDownload(result);
	}

	public String download(String fileId) {
		return this.downloadFile(fileId, 1);
	}

	/**
	 * IDCInputSystemIndex 2 selects the second server address; any other value uses the first.
	 * Returns the path to open, which is the lock_ copy when locking is on. Returns null without a
	 * network, with an empty id, when no target file could be named, when encryption fails, or on
	 * any exception.
	 */
	public String downloadFile(String fileId, int IDCInputSystemIndex) {
		String filePath = null;
		if (!AppUtils.isNetworkConnected(mContext)) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(33);
			}
		} else if (!AppUtils.isEmpty(fileId)) {
			File fileDir = new File(AppConstants.FILE_DIR);
			if (!fileDir.isDirectory()) {
				fileDir.mkdirs();
			}

			// Type 0 names the file after the row's type: "1" gives .jpg, "2" .3gp, "3" .amr, and
			// anything else no extension. The unlock_ prefix is added only when locking is on. A
			// fileId with no row falls back to <fileId>.jpg. A null cursor leaves imageFile null,
			// so the method returns null.
			if (mDownloadType == 0) {
				String where = "fileId = ?";
				Cursor cur = mContext.getContentResolver().query(QPIPhoneProvider.TASK_ATTACHMENTS_URI, new String[]{"type"}, where, new String[]{fileId}, null);
				if (cur != null) {
					if (cur.moveToFirst()) {
						String type = cur.getString(cur.getColumnIndex("type"));
						String imgName = "unlock_" + fileId;
						if (!mShouldLockFile) {
							imgName = fileId;
						}
						if ("1".equals(type)) {
							imgName += ".jpg";
						} else if ("2".equals(type)) {
							imgName += ".3gp";
						} else if ("3".equals(type)) {
							imgName += ".amr";
						}

						imagePath = AppConstants.FILE_DIR + File.separator + imgName;
						imageFile = new File(imagePath);
					} else {
						imagePath = AppConstants.FILE_DIR + File.separator + fileId + ".jpg";
						imageFile = new File(imagePath);

					}
					cur.close();
				}
			} else if (mDownloadType == 1) {
				imagePath = AppConstants.FILE_DIR + File.separator + fileId + ".txt";
				imageFile = new File(imagePath);
			}

			if (imageFile != null) {
				boolean downloadSucceeded = false;
				while (!downloadSucceeded) {
					// resume from the bytes already on disk
					if (!imageFile.exists()) {
						startPoint = 0;
					} else {
						startPoint = imageFile.length();
					}
					DefaultHttpClient httpClient = null;
					RandomAccessFile accessFile = null;
					InputStream inputStream = null;
					try {
						BasicHttpParams httpParameters = new BasicHttpParams();
						HttpConnectionParams.setConnectionTimeout(httpParameters, TIME_OUT_MILLIS);
						HttpConnectionParams.setSoTimeout(httpParameters, TIME_OUT_MILLIS);

						httpClient = new DefaultHttpClient(httpParameters);

						String uri = "http://203.0.113.10:5903/filemanager/FileUploadAndDownloadServlet";
						if (IDCInputSystemIndex == 2) {
							uri = "http://203.0.113.11:5903/filemanager/FileUploadAndDownloadServlet";
						}

						HttpGet httpRequest = new HttpGet(new URI(ServerAddress.resolve(uri)));
						httpRequest.setHeader("type", "0");
						httpRequest.setHeader("range", String.valueOf(startPoint));
						httpRequest.setHeader("fileid", fileId);
						httpRequest.setHeader("blocksize", String.valueOf(BLOCK_SIZE));

						HttpResponse httpResponse = httpClient.execute(httpRequest);
						int resCode = httpResponse.getStatusLine().getStatusCode();

						if (resCode == 200) {
							Header[] headers = httpResponse.getAllHeaders();
							if (!isEnd || AppUtils.isEmpty(imagePath) || imageFile == null) {
								applyHeaders(headers);
							}

							if ("0".equals(downloadResultCode)) {
								accessFile = new RandomAccessFile(imageFile, "rw");
								byte[] buffer = new byte[1024];
								int tmpCount = 0;

								accessFile.seek(startPoint);
								inputStream = httpResponse.getEntity().getContent();

								while ((tmpCount = inputStream.read(buffer)) > 0) {
									accessFile.write(buffer, 0, tmpCount);
								}
								inputStream.close();
								accessFile.close();
								startPoint = imageFile.length();
								// A chunk that arrives before the server signals isEnd "1" sends
								// the loop round again from the new file length. A non-"0" result
								// code or a non-200 status ends the loop without writing.
								downloadSucceeded = isEnd;
							} else {
								downloadSucceeded = true;
							}
						} else {
							downloadSucceeded = true;
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Returning here skips the empty-file cleanup and the locking, so a
						// partial file stays on disk for the next attempt to resume.
						return null;
					} finally {
						AppUtils.closeQuietly(inputStream);
						AppUtils.closeQuietly(accessFile);
						if (httpClient != null) {
							httpClient.getConnectionManager().shutdown();
						}
					}
				}

				if (imageFile.exists() && imageFile.length() <= 0) {
					imageFile.delete();
					imagePath = null;
				} else {
					if (mShouldLockFile) {
						int index = imagePath.lastIndexOf('.');
						// The extension comes only from a dot after the last separator. With
						// fileId 42, "/files/unlock_42.jpg" yields ".jpg" and a lock path of
						// FILE_DIR/lock_42.jpg_lock. A name without a dot gives an empty suffix.
						String suffix = index > imagePath.lastIndexOf(File.separatorChar) ? imagePath.substring(index) : "";
						if (suffix.length() > 0 && !suffix.contains(".")) {
							suffix = "." + suffix;
						}
						lockFilePath = AppConstants.FILE_DIR + "/lock_" + fileId + suffix + "_lock";
						// The plain file is deleted only after encryptCopy reports success; if it
						// fails, the plain file remains and the method returns null.
						if (AppUtils.encryptCopy(imagePath, lockFilePath, AppUtils.MEDIA_LOCK_KEY)) {
							imageFile.delete();
							filePath = lockFilePath;
						}
					} else {
						filePath = imagePath;
					}
				}
			}
		}

		return filePath;
	}

	/**
	 * Canonical paths with a trailing separator, so "/files2" does not pass for "/files"; an
	 * IOException counts as outside.
	 */
	private static boolean isInsideDir(String baseDir, File file) {
		try {
			String base = new File(baseDir + File.separator).getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Reads one response's control headers into the shared fields. A filename header renames the
	 * target to unlock_<name> only while nothing is on disk yet, and only if the result stays
	 * inside FILE_DIR.
	 */
	private void applyHeaders(Header[] headers) {
		for (Header h : headers) {
			if ("isEnd".equals(h.getName())) {
				try {
					String ie = h.getValue();
					isEnd = "1".equals(ie);
				} catch (Exception e) {
					isEnd = false;
					e.printStackTrace();
				}
			} else if ("filename".equals(h.getName())) {
				if (!imageFile.exists()) {
					String fn = h.getValue();
					if (!AppUtils.isEmpty(fn)) {
						String tagPath = AppConstants.FILE_DIR + File.separator + "unlock_" + fn;
						if (!tagPath.equals(imagePath)
								&& isInsideDir(AppConstants.FILE_DIR, new File(tagPath))) {
							imageFile = new File(tagPath);
							imagePath = tagPath;
						}
					}
				}
			} else if ("resultcode".equals(h.getName())) {
				String code = h.getValue();
				if (!AppUtils.isEmpty(code)) {
					downloadResultCode = code;
				} else {
					downloadResultCode = "5";
				}
			}
		}
	}

	/**
	 * Runs on the main thread from onPostExecute, so the provider update here is synchronous on
	 * that thread. A non-empty path marks the rows with this fileId as status "2" with their
	 * savePath and asks the handler to open the file. An empty path reports the last result code
	 * instead.
	 */
	public void finishDownload(String filePath) {
		if (!AppUtils.isEmpty(filePath)) {
			ContentResolver mResolver = mContext.getContentResolver();
			ContentValues cv = new ContentValues();
			cv.put("status", "2");
			cv.put("savePath", filePath);
			String where = "fileId = ?";
			mResolver.update(QPIPhoneProvider.TASK_ATTACHMENTS_URI, cv, where, new String[]{fileId});

			if (shouldOpenAfterDownloaded && mHandler != null) {
				Message message = mHandler.obtainMessage(HANDLE_OPEN_FILE);
				message.obj = filePath;
				mHandler.sendMessage(message);
			}
		} else {
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage(HANDLE_ERROR);
				msg.obj = downloadResultCode;
				mHandler.sendMessage(msg);
			}
		}

		if (mHandler != null) {
			mHandler.sendEmptyMessage(HANDLE_CALL_BACK);
		} else if (listener != null) {
			listener.onDownloadComplete();
		}
	}

}
