/*
 * Copies the model files bundled in the assets out to external storage, and checks whether a path
 * names an existing file; copyModelFiles stops at the first I/O error, logs it and reports null.
 */
package com.tencent.kael.larklite.demo.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    private static final String TAG = "FileUtils";

    private static final String MODEL_ASSET_DIR = "speechsynthesizer";

    /**
     * Copies the assets folder speechsynthesizer/ to aifile/speechsynthesizer/ on external storage
     * and returns the aifile folder, or null when the copy fails.
     */
    public static String copyModelFiles(Context context) {
        File modelRoot = new File(Environment.getExternalStorageDirectory(), "aifile");
        File modelDir = new File(modelRoot, MODEL_ASSET_DIR);
        AssetManager assets = context.getAssets();
        try {
            // An existing folder is reused; if it is missing and mkdirs cannot create it, null is
            // returned before any file is copied.
            if (!modelDir.isDirectory() && !modelDir.mkdirs()) {
                return null;
            }
            // Only the top level of the asset folder is copied, and a file already present under
            // the same name is overwritten, because FileOutputStream truncates it.
            for (String name : assets.list(MODEL_ASSET_DIR)) {
                try (InputStream in = assets.open(MODEL_ASSET_DIR + "/" + name);
                     OutputStream out = new FileOutputStream(new File(modelDir, name))) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "copyModelFiles failed", e);
            return null;
        }
        // Returns the parent aifile folder, not the speechsynthesizer folder that the files went
        // into.
        return modelRoot.getAbsolutePath();
    }

    public static boolean isFileExist(String path) {
        // A null or empty path gives false without touching the file system.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}
