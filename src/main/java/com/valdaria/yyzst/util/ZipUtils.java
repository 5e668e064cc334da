/*
 * Extracts zip archives in two ways: upZip reads the archive as a stream of entries, and unZipT
 * opens it through ZipFile and walks its entry list. Both skip directory entries and copy each
 * file entry's bytes to the single output path given, opening a new FileOutputStream for every
 * entry, so that path is rewritten each time and ends up holding the last file entry read.
 */
package com.valdaria.yyzst.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipUtils {

    /**
     * 解压缩一个文件
     */
    public static void upZip(String zipPath, String newPath) throws IOException
    {
        ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipPath));
        ZipEntry zipEntry;
        BufferedInputStream bufIn = new BufferedInputStream(inZip);
        byte buf[] = new byte[2048];
        // getNextEntry moves inZip to the next entry; reads through bufIn then return -1 at the
        // end of that entry, which ends the inner copy loop.
        while ((zipEntry = inZip.getNextEntry()) != null)
        {
            if (zipEntry.isDirectory())
            {
                continue;
            } else
            {
                FileOutputStream fileOut = new FileOutputStream(newPath);
                BufferedOutputStream bufOut = new BufferedOutputStream(fileOut);
                int aByte;
                while ((aByte = bufIn.read(buf)) != -1)
                {
                    bufOut.write(buf, 0, aByte);
                }
                bufOut.flush();
                bufOut.close();
                fileOut.close();
            }
        }
        inZip.close();
        bufIn.close();
    }

    public static void unZipT(String zipFile, String targetDir) throws IOException
    {
        ZipFile zipfile = null;
        zipfile = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> emu;

        for (emu = zipfile.entries(); emu.hasMoreElements(); )
        {
            ZipEntry entry = emu.nextElement();

            if (!entry.isDirectory())
            {

                InputStream input;
                OutputStream out;
                input = zipfile.getInputStream(entry);

                // Opened without append, so each entry truncates targetDir before its bytes are
                // written.
                out = new FileOutputStream(targetDir);
                int len = 0;
                byte cache[] = new byte[1024];
                while ((len = input.read(cache, 0, cache.length)) != -1)
                {
                    out.write(cache, 0, len);
                }
                input.close();
                out.close();
            }
        }

        if (zipfile != null)
            zipfile.close();
    }
}
