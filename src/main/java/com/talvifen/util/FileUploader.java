/*
 * Uploads one local file to a file-manager servlet in resumable steps, sending at most one 50 KiB
 * block per POST. uploadFile first decrypts a locked file into an "_unlock" copy if asked, then
 * loops: getUploadedSize asks the server how many bytes it already holds, the next block is POSTed
 * from that offset with headers describing the file, the XML reply is parsed, and after an
 * accepted block the size is asked again to decide whether to finish or send another block.
 * Progress percentages reach the listener through MessageRunnable on the UI thread when the
 * context is an Activity, and unlock status goes back through the caller's Bundle.
 */
package com.talvifen.util;

import com.talvifen.net.ServerAddress;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.talvifen.model.ServiceResponse;
import com.talvifen.useraction.UserActionLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class FileUploader {

    /**
     * Compared with >, so retryTimes goes 0, 1, 2, 3 and the failure seen at 3 gives up: four
     * failed attempts in all. The same counter is shared by every failure kind and is not reset
     * after a successful block.
     */
    private static int MAX_RETRY_TIMES = 2;
    /**
     * Used as both connect and read timeout, for the POST and for the size query.
     */
    private static int TIME_OUT_MILLIS = 60000;
    private Context mContext = null;
    /**
     * True lets the upload run; clearing it from outside skips writing the next block and ends the
     * loop after the current reply.
     */
    public boolean stopAttach = true;
    private MessageRunnable.MessageListener2 listener = null;
    private Activity activity = null;

    public FileUploader(Context context, MessageRunnable.MessageListener2 l) {
        mContext = context;
        stopAttach = true;
        // Progress is posted with runOnUiThread, so a non-Activity context uploads with no
        // progress messages.
        if (mContext instanceof Activity) {
            activity = (Activity) mContext;
        } else {
            activity = null;
        }
        listener = l;
    }

    public boolean uploadFile(String fileid, String sourcepath,
                              String fileName, Bundle bundle, boolean isLocked) {
        // Server index 1 selects the first servlet host.
        return uploadFile(fileid, sourcepath, fileName, bundle, isLocked, 1);
    }

    /**
     * Returns true once the server reports at least the file's full length; every other exit
     * returns false.
     */
    public boolean uploadFile(String fileid, String sourcepath, String fileName, Bundle bundle, boolean isLocked,
                              int serverIndex) {
        boolean decryptCopySuccess = true;
        String fileCreatedTime = null;
        File f = null;
        if (!AppUtils.isEmpty(fileid) && sourcepath != null) {
            if (isLocked) {
                f = new File(sourcepath);
                // Taken from the locked file before decrypting and kept, since the later fallback
                // only runs while it is null; a missing file yields 0 here and is caught just
                // below.
                fileCreatedTime = AppUtils.formatMillis(f
                                .lastModified(),
                        "yyyy-MM-dd HH:mm:ss");
                if (!f.exists()) {
                    UserActionLog.log("ATTH", "Sync", "附件文件丢失：fileId=" + fileid);
                    // The Bundle's "UNLOCK RESULT" tells the caller 404 for a missing locked file,
                    // 500 for a failed decrypt and 200 for a good one.
                    bundle.putString("UNLOCK RESULT", "404");
                    return false;
                }
                bundle.putString("fileCreatedTime", fileCreatedTime);
                int dotIndex = sourcepath.lastIndexOf('.');
                // Example: "/x/y/abc.jpg_lock" gives ".jpg_lock", then ".jpg" after the replace,
                // so the copy is FILE_DIR + "/" + fileid + "_unlock.jpg"; a path with no dot gives
                // "" and then ".".
                String suffixName = dotIndex >= 0 ? sourcepath.substring(dotIndex) : "";
                if (!suffixName.contains(".")) {
                    suffixName = "." + suffixName;
                }
                suffixName = suffixName.replace("_lock", "");
                String outputPath = AppConstants.FILE_DIR + "/" + fileid
                        + "_unlock" + suffixName;
                decryptCopySuccess = AppUtils.decryptCopy(sourcepath,
                        outputPath, AppUtils.MEDIA_LOCK_KEY);
                // sourcepath stays the locked file here, so the upload below goes on with its
                // bytes.
                if (!decryptCopySuccess) {
                    bundle.putString("UNLOCK RESULT", "500");
                } else {
                    bundle.putString("UNLOCK RESULT", "200");
                    sourcepath = outputPath;
                }
            }
            // After a good decrypt f is the unlocked copy, which is the file deleted once the
            // server has it all.
            f = new File(sourcepath);
            if (fileCreatedTime == null) {
                fileCreatedTime = AppUtils.formatMillis(f.lastModified(),
                        "yyyy-MM-dd HH:mm:ss");
            }
            if (f.exists()) {
                long total_size = f.length();
                InputStream inputStream = null;
                OutputStream outputStream = null;
                RandomAccessFile raf = null;
                boolean isCancelUpload = false;
                long startSize = 0;
                URL url = null;
                String urlStr = null;
                HttpURLConnection conn = null;
                int retryTimes = 0;
            // The label lets the connection catch blocks restart or leave the outer loop from
            // inside nested try blocks.
            loop:
                while (!isCancelUpload) {
                    // Index 2 picks the second host; any other value picks the first.
                    if (serverIndex == 2) {
                        urlStr = "http://203.0.113.20:5903/filemanager/FileUploadAndDownloadServlet";
                    } else {
                        urlStr = "http://203.0.113.10:5903/filemanager/FileUploadAndDownloadServlet";
                    }
                    // 读取已上传大小
                    try {
                        // The server's byte count is the resume offset; equal to the local length
                        // means the file is already there, so this returns true without deleting
                        // an unlocked copy. Errors here leave the loop with no retry.
                        startSize = getUploadedSize(urlStr, fileid);
                        if (startSize == total_size) {
                            return true;
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        break;
                    }
                    try {
                        url = new URL(ServerAddress.resolve(urlStr));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        return false;
                    }
                    try {
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setDoOutput(true);
                        conn.setDoInput(true);
                        conn.setUseCaches(false);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type",
                                "text/html");
                        conn.setRequestProperty("Connection", "Keep-Alive");
                        conn.setRequestProperty("Cache-Control",
                                "no-cache");
                        conn.setRequestProperty("Charsert", "UTF-8");
                        // These headers carry the resume offset, full length, id, creation time
                        // and name; type is "1" here and "3" in the size query.
                        conn.addRequestProperty("range",
                                String.valueOf(startSize));
                        conn.addRequestProperty("totalsize",
                                String.valueOf(total_size));
                        conn.addRequestProperty("fileid", fileid);
                        conn.addRequestProperty("filecreatetime",
                                fileCreatedTime);
                        conn.addRequestProperty("filename", fileName);
                        conn.addRequestProperty("type", "1");
                        // 设置分块上传大小为50K
                        conn.setChunkedStreamingMode(51200);
                        // With chunked streaming set above, the body is sent as it is written
                        // rather than buffered whole to compute a length.
                        conn.setConnectTimeout(TIME_OUT_MILLIS);
                        conn.setReadTimeout(TIME_OUT_MILLIS);
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        // Each failure below counts against the shared retry budget and restarts
                        // the loop, which asks the server for its size again.
                        if (retryTimes > MAX_RETRY_TIMES) {
                            break loop;
                        }
                        e2.printStackTrace();
                        retryTimes++;
                        continue loop;
                    }
                    try {
                        conn.connect();
                    } catch (IOException e) {
                        // The failed connection is released before the next attempt.
                        conn.disconnect();
                        e.printStackTrace();
                        if (retryTimes > MAX_RETRY_TIMES) {
                            break loop;
                        }
                        e.printStackTrace();
                        retryTimes++;
                        continue loop;
                    }
                    try {
                        outputStream = conn.getOutputStream();
                    } catch (IOException e1) {
                        conn.disconnect();
                        e1.printStackTrace();
                        if (retryTimes > MAX_RETRY_TIMES) {
                            break loop;
                        }
                        e1.printStackTrace();
                        retryTimes++;
                        continue loop;
                    }
                    try {
                        // Reopened on every pass and moved to the server's offset, so each block
                        // starts exactly where the server stopped.
                        raf = new RandomAccessFile(f, "r");
                        if (startSize > 0) {
                            raf.seek(startSize);
                        }
                        // One read of up to 51200 bytes per pass; for a 120 KiB file passes start
                        // at 0, 50 KiB and 100 KiB, and the last sends 20 KiB.
                        byte[] b = new byte[50 * 1024];
                        int len, hasUpload = 0;
                        double proportion = 0;
                        // each request sends a single chunk; the outer loop resumes from the server's uploaded size
                        len = raf.read(b);
                        // With stopAttach cleared nothing is written and an empty body is sent;
                        // the check after the reply then ends the upload.
                        if (len > 0 && stopAttach) {
                            // The first report uses hasUpload 0, so it shows the resume point:
                            // offset 51200 of 204800 gives 25, and after the block the second
                            // report gives 50. A zero-length file reports 0.
                            proportion = (total_size != 0 ? (double) (hasUpload + startSize) / total_size
                                    : 0.0) * 100;
                            if (activity != null) {
                                activity.runOnUiThread(new MessageRunnable(
                                        49, String
                                        .valueOf((int) proportion), null,
                                        listener));
                            }
                            outputStream.write(b, 0, len);
                            hasUpload += len;
                        }
                        raf.close();
                        outputStream.flush();
                        outputStream.close();
                        proportion = (total_size != 0 ? (double) (startSize + hasUpload) / total_size
                                : 0.0) * 100;
                        if (activity != null) {
                            activity.runOnUiThread(new MessageRunnable(
                                    49, String
                                    .valueOf((int) proportion), null,
                                    listener));
                        }
                        // getInputStream completes the request and waits for the servlet's XML
                        // reply.
                        inputStream = conn.getInputStream();
                        XmlParseTool parser = new XmlParseTool();
                        ServiceResponse sResult = parser
                                .parseResult(inputStream);
                        boolean uploadSuccess = false;
                        // Code "0" accepts the block; "1" returns false at once; "2" is treated as
                        // accepted but also cancels, so the size check alone decides the result;
                        // "3", "4", "5", any other code and a null result fall through as failures
                        // that use up a retry.
                        if (sResult != null) {
                            String resultCode = sResult.getResultCode();
                            if ("0".equals(resultCode)) {
                                uploadSuccess = true;
                                isCancelUpload = false;
                            } else {
                                if ("1".equals(resultCode)) {
                                    Log.e("upload result code",
                                            "UPLOAD_PARAMETER_ERROR");
                                    UserActionLog.log("ATTH", "Sync",
                                            "UPLOAD_PARAMETER_ERROR 附件上传失败：fileId=" + fileid);
                                    return false;
                                } else {
                                    if ("2".equals(resultCode)) {
                                        Log.e("upload result code",
                                                "UPLOAD_FILEID_ERROR");
                                        UserActionLog.log("ATTH", "Sync",
                                                "UPLOAD_FILEID_ERROR 附件上传失败：fileId=" + fileid);
                                        uploadSuccess = true;
                                        isCancelUpload = true;
                                    } else if ("3".equals(resultCode)) {
                                        UserActionLog.log("ATTH", "Sync",
                                                "UPLOAD_FILEID_UNEXIST 附件上传失败：fileId=" + fileid);
                                        Log.e("upload result code",
                                                "UPLOAD_FILEID_UNEXIST");
                                    } else if ("4".equals(resultCode)) {
                                        UserActionLog.log("ATTH", "Sync",
                                                "UPLOAD_FILE_UN 附件上传失败：fileId=" + fileid);
                                        Log.e("upload result code",
                                                "UPLOAD_FILE_UN");
                                    } else if ("5".equals(resultCode)) {
                                        UserActionLog.log("ATTH", "Sync",
                                                "UPLOAD_OTHER_ERROR 附件上传失败：fileId=" + fileid);
                                        Log.e("upload result code",
                                                "UPLOAD_OTHER_ERROR");
                                    } else {
                                        UserActionLog.log("ATTH", "Sync",
                                                "附件上传失败：fileId=" + fileid);
                                    }
                                }
                            }
                        }
                        // Cancellation overrides the reply: the size check then returns true only
                        // if the server already holds everything, else false.
                        if (!stopAttach) {
                            isCancelUpload = true;
                            uploadSuccess = true;
                        }
                        if (uploadSuccess) {
                            try {
                                // Asked again rather than trusting the block length; below the
                                // full length and not cancelled, the loop sends the next block. A
                                // URISyntaxException here is only logged and the loop goes on.
                                if (getUploadedSize(urlStr, fileid) >= total_size) {
                                    if (decryptCopySuccess && isLocked) {
                                        // Only the decrypted copy is deleted; the locked source is
                                        // left in place.
                                        f.delete();
                                    }
                                    return true;
                                }
                                if (isCancelUpload) {
                                    return false;
                                }
                            } catch (URISyntaxException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (retryTimes > MAX_RETRY_TIMES) {
                                return false;
                            }
                            retryTimes++;
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return false;
                    } catch (IOException e) {
                        // An I/O error during the block, the reply or the second size query takes
                        // a retry like the other failures.
                        if (retryTimes > MAX_RETRY_TIMES) {
                            return false;
                        }
                        e.printStackTrace();
                        retryTimes++;
                    } finally {
                        // Runs on every pass and on each return, so the file, streams and
                        // connection of a pass are released before the next one.
                        AppUtils.closeQuietly(raf);
                        AppUtils.closeQuietly(outputStream);
                        AppUtils.closeQuietly(inputStream);
                        conn.disconnect();
                    }
                }
            }
        } else {
            // Reached when the file id is empty or the path is null; the method then returns
            // false.
            AppUtils.writeLog("Robin Log:file id is missing\n");
        }
        return false;
    }

    /**
     * Sends a GET with headers fileid and type "3" and reads the whole body as a decimal byte
     * count. A status other than 200 or a non-numeric body gives 0, so the upload then starts over
     * from the first byte; network and URI errors are thrown to the caller. The client is shut
     * down on every exit.
     */
    protected long getUploadedSize(String urlStr, String fileid)
            throws ClientProtocolException, IOException, URISyntaxException {
        BasicHttpParams parameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(parameters, TIME_OUT_MILLIS);
        HttpConnectionParams.setSoTimeout(parameters, TIME_OUT_MILLIS);
        DefaultHttpClient client = new DefaultHttpClient(parameters);
        try {
        HttpGet request = new HttpGet(new URI(ServerAddress.resolve(urlStr)));
        request.setHeader("fileid", fileid);
        request.setHeader("type", "3");
        HttpResponse httpResponse = client.execute(request);
        long startSize = 0;
        if (httpResponse != null) {
            int httpStateCode = httpResponse.getStatusLine().getStatusCode();
            if (httpStateCode == 200) {
                InputStream is = httpResponse.getEntity().getContent();
                if (is != null) {
                    BufferedReader bf = new BufferedReader(
                            new InputStreamReader(is));
                    // Lines are joined without separators, so a reply of "1024" followed by a
                    // newline parses as 1024.
                    String str = bf.readLine();
                    StringBuilder sb = new StringBuilder();
                    while (str != null) {
                        sb.append(str);
                        str = bf.readLine();
                    }
                    bf.close();
                    String strLen = sb.toString();
                    try {
                        startSize = Long.parseLong(strLen);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return startSize;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }
}
