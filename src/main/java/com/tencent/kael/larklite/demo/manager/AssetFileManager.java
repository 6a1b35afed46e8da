/*
 * Copies the synthesizer model files out of the app through FileUtils on a background AsyncTask
 * and hands out the resulting path. copyAssetFile runs the copy only when the settings select
 * assets. The copy task skips work once a copy has finished for the same source, and reports
 * through ICopyCallback on the main thread. resetStatus clears the finished flag so the next copy
 * repeats. The tasks share mModelPath, bSelectAssets and bCopyComple, and change them while
 * holding the AssetFileManager class lock.
 */
package com.tencent.kael.larklite.demo.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.tencent.kael.larklite.demo.settings.SettingsManager;
import com.tencent.kael.larklite.demo.utils.ContextHolder;
import com.tencent.kael.larklite.demo.utils.FileUtils;

public class AssetFileManager {
    private String mModelPath;
    /**
     * Asset-source setting seen at the last copy or skip; comparing it with the current setting
     * decides whether a finished copy is stale.
     */
    private boolean bSelectAssets = false;
    private boolean bCopyComple = false;

    class ResetStatusTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            // Takes the same lock as CopyFileTask, so a reset never lands in the middle of a copy.
            synchronized (AssetFileManager.class) {
                if (bCopyComple) {
                    bCopyComple = false;
                }
                return null;
            }
        }
    }

    class CopyFileTask extends AsyncTask<Void, Void, Boolean> {

        private final ICopyCallback mCallback;

        public CopyFileTask(ICopyCallback callback) {
            this.mCallback = callback;
        }

        @Override
        protected Boolean doInBackground(final Void... voids) {
            synchronized (AssetFileManager.class) {
                // 资源来源切换后需要重新拷贝
                bCopyComple = (bCopyComple && bSelectAssets != SettingsManager.getInstance().isSelectAssets()) ? false : bCopyComple;
                bSelectAssets = SettingsManager.getInstance().isSelectAssets();
                if (!bCopyComple) {
                    mModelPath = FileUtils.copyModelFiles(ContextHolder.getApplicationContext());
                    if (FileUtils.isFileExist(mModelPath)) {
                        bCopyComple = true;
                    } else {
                        // bCopyComple stays false, so the next copyAssetFile tries the copy again.
                        return false;
                    }
                }
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (mCallback != null) {
                mCallback.onCopyCallback(success);
            }
        }
    }

    public static AssetFileManager getInstance() {
        return AssetFileManagerHolder.INSTANCE;
    }

    public void copyAssetFile(ICopyCallback callback) {
        if (SettingsManager.getInstance().isSelectAssets()) {
            new CopyFileTask(callback).execute();
            Log.d("AssetFileManager", "copyAssetFile!");
        } else {
            // Records the non-asset source, so a later switch back to assets makes CopyFileTask
            // copy afresh.
            bSelectAssets = false;
            // On this path the callback runs at once on the calling thread, not through
            // onPostExecute.
            callback.onCopyCallback(true);
            Log.d("AssetFileManager", "not copyAssetFile!");
        }
    }

    public String getModelPath() {
        // Gives null until a copy has left an existing path, for example before the first copy
        // finishes.
        if (!FileUtils.isFileExist(mModelPath)) {
            return null;
        }

        return mModelPath;
    }

    public void resetStatus() {
        new ResetStatusTask().execute();
    }

    public interface ICopyCallback {
        /**
         * copyAssetFil是异步的，需要在该回调对结果进行处理
         *
         * @param result true 成功
         */
        void onCopyCallback(boolean result);
    }

    /**
     * The holder class creates the singleton on the first getInstance call.
     */
    static class AssetFileManagerHolder {
        static AssetFileManager INSTANCE = new AssetFileManager();
    }
}
