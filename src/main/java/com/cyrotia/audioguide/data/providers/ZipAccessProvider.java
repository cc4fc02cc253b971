/*
 * Serves bundled resources from the app's main expansion (OBB) archive on external storage,
 * reading entries named "assets/" plus the resource type's sub-path plus the resource name. The
 * constructor locates "main.<version>.<package>.obb" in the package's OBB folder, using the
 * version from AGApplication. The archive is opened once, and every later read goes through the
 * zipFile field.
 */
package com.cyrotia.audioguide.data.providers;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import obbzip.ZipArchive;
import obbzip.ZipConstants;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.ResourceType;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ZipAccessProvider implements IResourceAccessProvider {

    public ZipArchive zipFile;

    /**
     * Collects candidate archive files in v, then opens the first as the ZipArchive and attaches
     * any later ones as patch files. Only the main file is ever added here, so at most one is
     * opened; when storage is not mounted, the folder or file is missing, or the version is zero
     * or below, zipFile is left null.
     */
    public ZipAccessProvider(Context ctx) throws IOException {

        int mainOBBFileVersion = AGApplication.getMainObbVersion();

        String packageName = ctx.getPackageName();
        String mainPatchFileName = ZipConstants.OBB_PATH + packageName;

        String[] mainPatchFileNames;
        Vector<String> v = new Vector<String>();
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File externalStorage = Environment.getExternalStorageDirectory();
            File file = new File(externalStorage.toString() + ZipConstants.OBB_PATH + packageName);
            boolean exists = file.exists();
            if (exists) {
                if (mainOBBFileVersion > 0) {
                    String fullFileName = file + File.separator + "main." + mainOBBFileVersion + "." + packageName + ".obb";
                    File fpMainPathFile = new File(fullFileName);
                    if (fpMainPathFile.isFile())
                        v.add(fullFileName);
                }
            }
        }

        int size = v.size();
        mainPatchFileNames = new String[size];
        v.toArray(mainPatchFileNames);

        ZipArchive theZip = null;
        for (int i=0; i<size;i++)
        {
            String fName = mainPatchFileNames[i];
            if (theZip == null)
            {
                theZip = new ZipArchive(fName);
            } else
            {
                theZip.addPatchFile(fName);
            }
        }

        zipFile = theZip;
    }

    @Override
    public InputStream getInputStream(ResourceType type, String resourceName)
            throws IOException {

        // getSubPath() is joined directly, so a nested path relies on it ending with a separator:
        // "images/" and "a.jpg" give "assets/images/a.jpg".
        String entry = "assets/" + type.getSubPath() + resourceName;
        return zipFile.getInputStream(entry);
    }
    @Override
    public InputStream getInputStream(ResourceType type, String resourceName, boolean isHd)
            throws IOException {
        // isHd does not change which entry is read.
        String entry = "assets/" + type.getSubPath() + resourceName;
        return zipFile.getInputStream(entry);
    }

    @Override
    public Uri getUri(ResourceType type, String resourceName) {
        return null;
    }

    @Override
    public FileDescriptor getFileDescriptor(ResourceType type, String resourceName) throws IOException {
        String entry = "assets/" + type.getSubPath() + resourceName;
        // Finds the entry in the archive's entries map by the same "assets/" name used for
        // streams.
        ZipArchive.ZipEntry2 ze = zipFile.entries.get(entry);
        return (ze != null ? ze.getFileStream() : null).getFileDescriptor();
    }

    @Override
    public InputStream getInputStream(ResourceType type, String resourceName,
                                      ImageView callbackImageView) throws IOException {
        // The callback view is not used; this is a plain archive read.
        return getInputStream(type, resourceName);
    }
}
