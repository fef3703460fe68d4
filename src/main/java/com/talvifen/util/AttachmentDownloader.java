/*
 * Downloads one file by id from the file servlet into FILE_SAVE_DIR, resuming across several GET
 * requests, and can queue a provider update that records where the file landed.
 * queueAttachmentUpdate checks the network and calls downloadUnlockFile synchronously on the
 * calling thread. On success it appends one update operation to the caller's batch, and the
 * provider sees nothing until the caller applies that batch. downloadUnlockFile keeps its loop
 * state in locals: the offset, the end flag, the result code and the target path. isInsideDir
 * guards the one place where the server chooses the local file name.
 */
package com.talvifen.util;

import com.talvifen.net.ServerAddress;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;

import com.talvifen.provider.QPIPhoneProvider;
import com.selnedor.util.NoticeLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class AttachmentDownloader {

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the prefix
     * test. The trailing separator stops a sibling directory from matching by prefix: with base
     * "/data/files", the path "/data/files2/a.jpg" would pass a bare startsWith but fails against
     * "/data/files/". An IOException during canonicalisation counts as outside.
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
     * Returns the local path, or null when fileId is empty, when any request or write throws, or
     * when the file ends up missing or empty. Each pass sends the current file length as the range
     * header and writes the body at that offset. For example, after 4096 bytes the next request
     * sends range "4096". The loop stops on isEnd "1", on a status other than 200, or on any
     * resultcode other than "0".
     */
    private static String downloadUnlockFile(String fileId) {
        String filePath = null;
        if (!AppUtils.isEmpty(fileId)) {
            File file = null;
            File fileDir = new File(AppConstants.FILE_DIR);
            if (!fileDir.isDirectory()) {
                fileDir.mkdirs();
            }

            File fileSaveDir = new File(AppConstants.FILE_SAVE_DIR);
            if (!fileSaveDir.isDirectory()) {
                fileSaveDir.mkdirs();
            }
            boolean isEnd = false;
            long startPoint = 0;
            // Stays "5" unless a response carries a non-empty resultcode header, so a server that
            // never sends one gets no bytes written and the loop ends after the first response.
            String resultCode = "5";

            String imgName = "unlock_" + fileId;
            imgName += ".jpg";
            filePath = AppConstants.FILE_SAVE_DIR + File.separator + imgName;
            file = new File(filePath);
            NoticeLogger.infoWithTag("imageFile", file + "");
            while (!isEnd) {
                DefaultHttpClient httpClient = null;
                try {
                    // resume from the bytes already on disk
                    if (!file.exists()) {
                        startPoint = 0;
                    } else {
                        startPoint = file.length();
                    }
                    BasicHttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 120000);
                    HttpConnectionParams.setSoTimeout(httpParameters, 120000);
                    httpClient = new DefaultHttpClient(httpParameters);
                    String uri = "http://203.0.113.10:5903/filemanager/FileUploadAndDownloadServlet";
                    HttpGet httpRequest = new HttpGet(new URI(ServerAddress.resolve(uri)));
                    httpRequest.setHeader("type", "0");
                    httpRequest.setHeader("range", String.valueOf(startPoint));
                    httpRequest.setHeader("fileid", fileId);
                    httpRequest.setHeader("blocksize", String.valueOf(Long.MAX_VALUE));
                    HttpResponse httpResponse = httpClient.execute(httpRequest);
                    int resCode = httpResponse.getStatusLine().getStatusCode();

                    if (resCode == 200) {
                        Header[] headers = httpResponse.getAllHeaders();
                        if (!isEnd || AppUtils.isEmpty(filePath) || file == null) {
                            for (Header h : headers) {
                                if ("isEnd".equals(h.getName())) {
                                    try {
                                        String ie = h.getValue();
                                        isEnd = "1".equals(ie);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        isEnd = false;
                                    }
                                } else if ("filename".equals(h.getName())) {
                                    // The server's name is honoured only while nothing is on disk
                                    // yet; once the first chunk exists, later passes keep
                                    // appending to that file. The name is still prefixed with
                                    // unlock_ and must resolve inside FILE_SAVE_DIR, so a name
                                    // such as "a/../../x", which climbs out of the directory, is
                                    // ignored.
                                    if (!file.exists()) {
                                        String fn = h.getValue();
                                        if (!AppUtils.isEmpty(fn)) {
                                            String tagPath = AppConstants.FILE_SAVE_DIR + File.separator
                                                            + "unlock_" + fn;
                                            if (!tagPath.equals(filePath)
                                                    && isInsideDir(AppConstants.FILE_SAVE_DIR, new File(tagPath))) {
                                                file = new File(tagPath);
                                                filePath = tagPath;
                                            }
                                        }
                                    }
                                } else if ("resultcode".equals(h.getName())) {
                                    resultCode = h.getValue();
                                    if (AppUtils.isEmpty(resultCode)) {
                                        resultCode = "5";
                                    }
                                }
                            }
                        }
                        if ("0".equals(resultCode)) {
                            // "rw" mode keeps an existing partial file, and the seek places new
                            // bytes after its current end instead of truncating it.
                            RandomAccessFile accessFile = new RandomAccessFile(file, "rw");
                            InputStream inputStream = null;
                            try {
                                byte[] buffer = new byte[1024];
                                int tmpCount = 0;
                                accessFile.seek(startPoint);
                                inputStream = httpResponse.getEntity().getContent();
                                while ((tmpCount = inputStream.read(buffer)) > 0) {
                                    accessFile.write(buffer, 0, tmpCount);
                                }
                            } finally {
                                AppUtils.closeQuietly(inputStream);
                                AppUtils.closeQuietly(accessFile);
                            }
                            startPoint = file.length();
                        } else {
                            isEnd = true;
                        }
                    } else {
                        isEnd = true;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // A failure returns without deleting the partial file, so a later call resumes
                    // from its current length.
                    return null;
                } finally {
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                }
            }

            if (!file.exists() || file.length() <= 0) {
                file.delete();
                filePath = null;
            }
        }

        return filePath;
    }

    /**
     * Downloads on the calling thread, so it must not run on the main thread. On success it
     * appends one update that sets status "2" and savePath for the attachment rows with this
     * fileId. The caller owns ops and must apply the batch. Without a network connection it
     * returns null and leaves ops untouched.
     */
    public static String queueAttachmentUpdate(Context context, String fileId, ArrayList<ContentProviderOperation> ops) {
        String filePath = null;
        if (AppUtils.isNetworkConnected(context)) {
            filePath = downloadUnlockFile(fileId);
            if (!AppUtils.isEmpty(filePath)) {
                ContentValues cv = new ContentValues();
                cv.put("status", "2");
                cv.put("savePath", filePath);
                String where = "fileId = ?";
                ops.add(ContentProviderOperation
                        .newUpdate(QPIPhoneProvider.TASK_ATTACHMENTS_URI)
                        .withSelection(where, new String[]{fileId}).withValues(cv).build());
            }
        }
        return filePath;
    }
}
