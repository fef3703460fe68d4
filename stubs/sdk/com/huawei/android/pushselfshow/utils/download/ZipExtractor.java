// Stand-in for the Huawei push SDK's ZipExtractor (closed SDK, no registry serves it).
package com.huawei.android.pushselfshow.utils.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    private final String zipFile;
    private final String targetDir;

    public ZipExtractor(String zipFile, String targetDir) {
        this.zipFile = zipFile;
        this.targetDir = targetDir;
    }

    /** Unpacks every entry under the target folder; entries that would land outside it are skipped. */
    public void extract() throws IOException {
        File root = new File(targetDir).getCanonicalFile();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
        try {
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(root, entry.getName()).getCanonicalFile();
                if (!out.getPath().startsWith(root.getPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                out.getParentFile().mkdirs();
                OutputStream os = new FileOutputStream(out);
                try {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            in.close();
        }
    }
}
