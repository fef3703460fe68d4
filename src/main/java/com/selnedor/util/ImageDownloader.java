/*
 * Downloads an image on a background thread, saves it under AppConstants.AVATAR_ALBUM_PATH,
 * decodes a downscaled Bitmap and reports to an ImageDownloadListener. download() packs its
 * arguments into a Bundle that travels with the worker thread. The Bundle comes back in a Message
 * to downloadHandler, which unpacks it and calls the listener. The handler is bound to the Looper
 * of the thread that creates this object, so listener calls run on that thread.
 */
package com.selnedor.util;

import com.talvifen.net.ServerAddress;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageDownloader {
	private ImageDownloadListener listener = null;
	private final int HANDLE_RESULT = 272; // 结果
	private final String TAG = "ImageDownloader";
	
	public ImageDownloader(ImageDownloadListener listener) {
		this.listener = listener;
	}

	/**
	 * The keys rename the arguments: pNo is stored as state, renMaiUUID as tag and uid as reqId.
	 * The handler passes them back as (reqId, state, url, tag). The return value is always null,
	 * so results arrive only through the listener.
	 */
	public Bitmap download(String url, int pNo, String renMaiUUID, int uid,
			String fileName) {

		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putInt("state", pNo);
		bundle.putString("tag", renMaiUUID);
		bundle.putInt("reqId", uid);
		bundle.putString("fileName", fileName);

		new DownloadThread(bundle).start();
		
		return null;
	}

	/**
	 * Created during field initialization with the no-argument Handler constructor, so the
	 * constructing thread needs a Looper.
	 */
	private Handler downloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final Bundle data;
			data = msg.getData();
			switch (msg.what) {
			case HANDLE_RESULT:
				boolean exec_ret = data.getBoolean("is successful");
				int reqId = data.getInt("reqId");
				String url = data.getString("url");
				String tag = data.getString("tag");
				int state = data.getInt("state");
				// A success flag paired with a null Bitmap, as when decoding fails, triggers
				// neither callback.
				if (exec_ret) {
					Bitmap bitmap = (Bitmap) msg.obj;
					if (null != listener && null != bitmap) {
						listener.onDownloadSucceeded(reqId, state, url, tag,
								bitmap);
						System.gc();
					}
				} else {
					if (null != listener) {
						listener.onDownloadFailed(reqId, state, url, tag);
					}
				}
				break;

			default:
				break;
			}
		}

	};

	private class DownloadThread extends Thread {
		private Bundle data = null;

		public DownloadThread(Bundle data) {
			this.data = data;
		}

		@Override
		public void run() {
			super.run();
			String url = this.data.getString("url"); // 下载的路径
			
			NoticeLogger.infoWithTag(TAG,url);

			try {
				File dir = new File(AppConstants.AVATAR_ALBUM_PATH);
				if (!dir.exists()) {
					dir.mkdirs(); // 创建文件夹
				}
				// An existing file with the same name is overwritten.
				File imageFile = new File(AppConstants.AVATAR_ALBUM_PATH,this.data.getString("fileName"));

				HttpURLConnection conn = (HttpURLConnection) new URL(ServerAddress.resolve(url))
						.openConnection();
				conn.setConnectTimeout(30000); // 设置连接超时时间为30秒
				conn.setReadTimeout(30000);// 设置读取超时时间为30秒
				conn.setInstanceFollowRedirects(true);// 允许重定向

				InputStream is = null;
				OutputStream os = null;
				try {
					is = conn.getInputStream();
					os = new FileOutputStream(imageFile); // 输出流
					copyStream(is, os);// 拷贝
					os.close();
					os = null;
				} catch (RuntimeException e) {
					if (e.getCause() instanceof IOException) {
						throw (IOException) e.getCause();
					}
					throw e;
				} finally {
					// os is still non-null only when copying did not finish, so the partial file
					// is deleted.
					if (null != os) {
						try {
							os.close();
						} catch (IOException e) {
						}
						imageFile.delete();
					}
					if (null != is) {
						try {
							is.close();
						} catch (IOException e) {
						}
					}
					conn.disconnect();
				}

				Bitmap bitmap = null;
				bitmap = decodeSampled(imageFile);

				// The Bundle from download() is sent back with the success flag added.
				this.data.putBoolean("is successful", true);
				deliverResult(bitmap);
			} catch (MalformedURLException e) {
				this.data.putBoolean("is successful", false);
				deliverResult(null);
				e.printStackTrace();
			} catch (IOException e) {
				this.data.putBoolean("is successful", false);
				deliverResult(null);
				e.printStackTrace();
			}

		}

		private void deliverResult(Object obj) {
			Message msg = downloadHandler.obtainMessage(HANDLE_RESULT);
			msg.setData(this.data);
			if (null != obj) {
				msg.obj = obj;
			}
			downloadHandler.sendMessage(msg);
		}

		public void copyStream(InputStream is, OutputStream os) {
			try {
				byte[] bytes = new byte[1024]; // 每次读取1024个字节
				int len = -1;
				while ((len = is.read(bytes, 0, bytes.length)) != -1) {
					os.write(bytes, 0, len);
				}
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}

		}

		/**
		 * Reads only the dimensions first, then halves both sides while each half stays at least
		 * 70, doubling inSampleSize each time. For 400x300 the steps are 200x150 (scale 2) and
		 * 100x75 (scale 4); the next half, 50, is below 70, so the image decodes at scale 4. A
		 * missing file or any IO error yields null.
		 */
		private Bitmap decodeSampled(File in) {
			try {
				Bitmap bitmap = null;
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				FileInputStream fis = new FileInputStream(in);
				BitmapFactory.decodeStream(fis, null, o);
				fis.close();

				int scale = 1;

				int w = o.outWidth;
				int h = o.outHeight;

				int width_tmp = w;
				int height_tmp = h;
				while (true) {
					if (width_tmp / 2 < 70 || height_tmp / 2 < 70) {
						break;
					}
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				NoticeLogger.info("--------o2.inSampleSize--------:" + o2.inSampleSize);
				fis = new FileInputStream(in);
				bitmap = BitmapFactory.decodeStream(fis, null, o2);
				fis.close();
				return bitmap;
			} catch (FileNotFoundException e) {
				return null;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
