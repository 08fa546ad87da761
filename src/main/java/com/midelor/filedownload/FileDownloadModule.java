/*
 * Gives React Native JavaScript promise-based file operations. It saves a PDF through the system
 * create-document picker, caches downloaded or Base64 content, reads a file back in Base64 chunks,
 * copies files into a share directory and hands files to other apps through a FileProvider URI.
 * Only the save flow keeps state: one pending promise with its bytes and file name, settled once
 * by resolveSuccess, resolveCancelled or rejectPromise, each of which clears it. downloadFile
 * loads bytes on a worker thread and then opens the picker on the UI thread; onActivityResult
 * writes the bytes to the chosen URI on another worker and settles through settleIfPending. The
 * other methods settle their own promise directly.
 */
package com.midelor.filedownload;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class FileDownloadModule extends ReactContextBaseJavaModule implements ActivityEventListener {

    /**
     * Request code given to startActivityForResult in openSavePicker; onActivityResult ignores
     * results that carry any other code.
     */
    private static final int REQUEST_SAVE = 64769;
    private static final String MODULE_NAME = "FileDownloadModule";

    /**
     * The single save in progress, or null when there is none. Workers compare their own promise
     * with it by identity to learn whether their download is still current.
     */
    private Promise pendingPromise;
    /**
     * Bytes waiting for the user to pick a destination; set on the UI thread just before the
     * picker opens and taken out in onActivityResult.
     */
    private byte[] pendingBytes;
    /**
     * Sanitized name suggested as the title in the save picker.
     */
    private String pendingFileName;

    private final LifecycleEventListener lifecycleListener = new LifecycleEventListener() {
        @Override
        public void onHostResume() {
        }

        @Override
        public void onHostPause() {
        }

        // Settles a pending save as cancelled when the host activity is destroyed; with nothing
        // pending it does nothing.
        @Override
        public void onHostDestroy() {
            resolveCancelled();
        }
    };

    public FileDownloadModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // This registration lets onActivityResult receive the picker result; invalidate removes
        // both listeners again.
        reactContext.addActivityEventListener(this);
        reactContext.addLifecycleEventListener(lifecycleListener);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void downloadFile(ReadableMap options, Promise promise) {
        // Only one save can be pending, so an unfinished earlier one is resolved as cancelled
        // (success true, cancelled true) before this call takes its place.
        if (pendingPromise != null) {
            resolveCancelled();
        }

        String url = getOptionalString(options, "url");
        String fileName = sanitizeFileName(getOptionalString(options, "fileName"));
        String base64 = stripBase64Prefix(getOptionalString(options, "base64"));
        String path = getOptionalString(options, "path");

        // This check runs before the pending slot is taken, so a call with no source stores
        // nothing.
        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(base64) && TextUtils.isEmpty(path)) {
            promise.reject("INVALID_PARAMS", "url or base64 is required");
            return;
        }

        // Stored before the worker starts, so cancelDownload or a newer download during loading
        // replaces it, and the identity check below then drops the loaded bytes.
        pendingPromise = promise;
        pendingFileName = fileName;

        new Thread(() -> {
            try {
                byte[] bytes;
                // When several sources are given, path wins over base64 and base64 wins over url.
                if (!TextUtils.isEmpty(path)) {
                    bytes = readFileBytes(path);
                } else if (!TextUtils.isEmpty(base64)) {
                    bytes = Base64.decode(base64, Base64.DEFAULT);
                } else {
                    bytes = downloadBytes(url);
                }
                // An empty file, an empty decode or an empty response body all count as failure.
                if (bytes == null || bytes.length == 0) {
                    throw new IllegalStateException("文件内容为空");
                }
                UiThreadUtil.runOnUiThread(() -> {
                    // The download was cancelled or replaced while bytes were loading, so the
                    // bytes are dropped and no picker is shown.
                    if (pendingPromise != promise) {
                        return;
                    }
                    pendingBytes = bytes;
                    openSavePicker();
                });
            } catch (Exception e) {
                // Rejects only while this download is still the pending one, so a failure of a
                // superseded download never settles the current save.
                settleIfPending(promise, () -> rejectPromise("DOWNLOAD_FAILED", e.getMessage()));
            }
        }).start();
    }

    /**
     * Unlike downloadFile, this uses no shared state and no picker: it writes the content to the
     * cache and returns the path. A path option is ignored, and the promise is settled from the
     * worker thread.
     */
    @ReactMethod
    public void prepareFile(ReadableMap options, Promise promise) {
        String url = getOptionalString(options, "url");
        String fileName = sanitizeFileName(getOptionalString(options, "fileName"));
        String base64 = stripBase64Prefix(getOptionalString(options, "base64"));

        if (TextUtils.isEmpty(url) && TextUtils.isEmpty(base64)) {
            promise.reject("INVALID_PARAMS", "url or base64 is required");
            return;
        }

        new Thread(() -> {
            try {
                byte[] bytes;
                if (!TextUtils.isEmpty(base64)) {
                    bytes = Base64.decode(base64, Base64.DEFAULT);
                } else {
                    bytes = downloadBytes(url);
                }
                if (bytes == null || bytes.length == 0) {
                    throw new IllegalStateException("文件内容为空");
                }
                // An existing cache file with the same sanitized name is overwritten.
                File cacheFile = writeCacheFile(fileName, bytes);
                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putString("path", cacheFile.getAbsolutePath());
                result.putString("fileName", fileName);
                result.putDouble("size", cacheFile.length());
                // The content itself is not sent back; base64 is always an empty string here.
                result.putString("base64", "");
                result.putString("message", "准备完成");
                promise.resolve(result);
            } catch (Exception e) {
                promise.reject("PREPARE_FAILED", e.getMessage() == null ? "打开失败" : e.getMessage());
            }
        }).start();
    }

    /**
     * Reads one slice of a file and returns it as Base64 without line breaks. A caller pages
     * through the file by passing offset plus length of each result as the next offset until done
     * is true. Defaults are offset 0 and length 261120.
     */
    @ReactMethod
    public void readFileBase64Chunk(ReadableMap options, Promise promise) {
        String path = getOptionalString(options, "path");
        int offset = options != null && options.hasKey("offset") ? options.getInt("offset") : 0;
        int length = options != null && options.hasKey("length") ? options.getInt("length") : 261120;
        if (TextUtils.isEmpty(path)) {
            promise.reject("INVALID_PARAMS", "文件路径无效");
            return;
        }
        new Thread(() -> {
            try {
                File file = new File(path);
                if (!file.exists() || !file.isFile()) {
                    promise.reject("READ_FAILED", "文件不存在");
                    return;
                }
                long total = file.length();
                // An offset equal to total is allowed and gives an empty chunk with done true; for
                // example total 10 and offset 10 give readLength 0.
                if (offset < 0 || offset > total) {
                    promise.reject("READ_FAILED", "读取偏移无效");
                    return;
                }
                // Multiple of 3 so that consecutive Base64 chunks concatenate without padding
                int safeLength = length - (length % 3);
                // A result of zero or less is raised to 3. For example, length 2 gives 2 - 2 = 0
                // and length -5 gives -5 - (-2) = -3, and both become 3, while length 100 gives
                // 99.
                if (safeLength <= 0) {
                    safeLength = 3;
                }
                // Clamped to the bytes left: total 10, offset 9 and length 99 read 1 byte and
                // report done, so only a final chunk can have a length that is not a multiple of
                // 3.
                int readLength = (int) Math.min(safeLength, total - offset);
                byte[] bytes = new byte[readLength];
                RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
                try {
                    randomAccessFile.seek(offset);
                    // readFully throws if the file has become shorter than offset + readLength
                    // since its length was taken, and that rejects the promise.
                    randomAccessFile.readFully(bytes);
                } finally {
                    randomAccessFile.close();
                }
                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putString("chunk", Base64.encodeToString(bytes, Base64.NO_WRAP));
                result.putInt("offset", offset);
                result.putInt("length", readLength);
                result.putDouble("total", total);
                result.putBoolean("done", offset + readLength >= total);
                promise.resolve(result);
            } catch (Exception e) {
                promise.reject("READ_FAILED", e.getMessage() == null ? "读取失败" : e.getMessage());
            }
        }).start();
    }

    /**
     * Copies the file into a pdf-share directory under the sanitized fileName and returns the
     * copy's path and size.
     */
    @ReactMethod
    public void getShareablePath(ReadableMap options, Promise promise) {
        String path = getOptionalString(options, "path");
        String fileName = sanitizeFileName(getOptionalString(options, "fileName"));
        if (TextUtils.isEmpty(path)) {
            promise.reject("INVALID_PARAMS", "文件路径无效");
            return;
        }
        new Thread(() -> {
            try {
                File sourceFile = new File(path);
                if (!sourceFile.exists() || !sourceFile.isFile()) {
                    promise.reject("SHARE_FAILED", "文件不存在");
                    return;
                }

                File cacheRoot = getReactApplicationContext().getExternalCacheDir();
                // getExternalCacheDir returns null when shared storage is not available, so the
                // internal cache is used instead.
                if (cacheRoot == null) {
                    cacheRoot = getReactApplicationContext().getCacheDir();
                }
                File shareDir = new File(cacheRoot, "pdf-share");
                if (!shareDir.exists()) {
                    if (!shareDir.mkdirs()) {
                        throw new IllegalStateException("无法创建分享目录");
                    }
                }

                File shareFile = new File(shareDir, fileName);
                // A source that already sits at the target path stays in place; any other file
                // with that name is overwritten.
                copyFile(sourceFile, shareFile);

                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putString("path", shareFile.getAbsolutePath());
                result.putString("fileName", fileName);
                result.putDouble("size", shareFile.length());
                result.putString("message", "准备完成");
                promise.resolve(result);
            } catch (Exception e) {
                promise.reject("SHARE_FAILED", e.getMessage() == null ? "分享准备失败" : e.getMessage());
            }
        }).start();
    }

    /**
     * Copies the file into pdf-share under the internal cache and sends it as a PDF with
     * ACTION_SEND, aimed first at one fixed package. Everything runs on the UI thread, including
     * the copy.
     */
    @ReactMethod
    public void shareToWechat(ReadableMap options, Promise promise) {
        String path = getOptionalString(options, "path");
        String fileName = sanitizeFileName(getOptionalString(options, "fileName"));
        if (TextUtils.isEmpty(path)) {
            promise.reject("INVALID_PARAMS", "文件路径无效");
            return;
        }

        UiThreadUtil.runOnUiThread(() -> {
            try {
                File sourceFile = new File(path);
                if (!sourceFile.exists() || !sourceFile.isFile()) {
                    promise.reject("SHARE_FAILED", "文件不存在");
                    return;
                }

                Activity currentActivity = getCurrentActivity();
                Context context = currentActivity != null ? currentActivity : getReactApplicationContext();
                File shareDir = new File(context.getCacheDir(), "pdf-share");
                if (!shareDir.exists()) {
                    if (!shareDir.mkdirs()) {
                        throw new IllegalStateException("无法创建分享目录");
                    }
                }

                File shareFile = new File(shareDir, fileName);
                copyFile(sourceFile, shareFile);

                // The authority is the package name plus .fileprovider and must match a declared
                // FileProvider; getUriForFile throws for a file outside the paths that provider
                // exposes.
                Uri shareUri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".fileprovider",
                        shareFile
                );

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("application/pdf");
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                shareIntent.putExtra(Intent.EXTRA_TITLE, fileName);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setPackage("com.tencent.mm");

                // When the fixed package has no activity for this intent, the package restriction
                // is dropped and a chooser over all PDF receivers opens instead; the promise still
                // resolves with success.
                if (shareIntent.resolveActivity(context.getPackageManager()) == null) {
                    shareIntent.setPackage(null);
                    Intent chooser = Intent.createChooser(shareIntent, "分享到微信");
                    // Starting an activity from a context that is not an activity requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    if (currentActivity == null) {
                        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    if (currentActivity != null) {
                        currentActivity.startActivity(chooser);
                    } else {
                        context.startActivity(chooser);
                    }
                } else {
                    // Read access to the URI is also granted straight to the target package, on
                    // top of the flag on the intent.
                    context.grantUriPermission(
                            "com.tencent.mm",
                            shareUri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                    );
                    if (currentActivity == null) {
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    if (currentActivity != null) {
                        currentActivity.startActivity(shareIntent);
                    } else {
                        context.startActivity(shareIntent);
                    }
                }

                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putString("message", "已打开微信");
                promise.resolve(result);
            } catch (Exception e) {
                promise.reject("SHARE_FAILED", e.getMessage() == null ? "微信分享失败" : e.getMessage());
            }
        });
    }

    /**
     * Opens the file in a chooser as a PDF with ACTION_VIEW. No copy is made, so the path itself
     * must lie under a directory the FileProvider exposes.
     */
    @ReactMethod
    public void openWithOtherApp(ReadableMap options, Promise promise) {
        String path = getOptionalString(options, "path");
        if (TextUtils.isEmpty(path)) {
            promise.reject("INVALID_PARAMS", "文件路径无效");
            return;
        }
        UiThreadUtil.runOnUiThread(() -> {
            try {
                File file = new File(path);
                if (!file.exists()) {
                    promise.reject("OPEN_FAILED", "文件不存在");
                    return;
                }
                Activity activity = getCurrentActivity();
                Context context = activity != null ? activity : getReactApplicationContext();
                Uri uri = FileProvider.getUriForFile(
                        context,
                        context.getPackageName() + ".fileprovider",
                        file
                );
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/pdf");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intent chooser = Intent.createChooser(intent, "打开方式");
                if (activity == null) {
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                // Each activity that can handle the view intent gets a read grant on the URI, on
                // top of the flag on the intent.
                List<ResolveInfo> resInfos = context.getPackageManager()
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo info : resInfos) {
                    context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                // The promise resolves once the chooser has started, not once an app has opened
                // the file.
                if (activity != null) {
                    activity.startActivity(chooser);
                } else {
                    context.startActivity(chooser);
                }
                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putString("message", "已打开");
                promise.resolve(result);
            } catch (Exception e) {
                promise.reject("OPEN_FAILED", e.getMessage() == null ? "无法打开文件" : e.getMessage());
            }
        });
    }

    /**
     * Resolves any pending save as cancelled, then resolves this promise with true, also when
     * nothing was pending.
     */
    @ReactMethod
    public void cancelDownload(Promise promise) {
        resolveCancelled();
        if (promise != null) {
            promise.resolve(true);
        }
    }

    /**
     * A pending save is settled before the listeners are removed, so no promise stays open after
     * teardown.
     */
    @Override
    public void invalidate() {
        resolveCancelled();
        getReactApplicationContext().removeLifecycleEventListener(lifecycleListener);
        getReactApplicationContext().removeActivityEventListener(this);
        super.invalidate();
    }

    /**
     * Creates pdf-cache under the internal cache on first use; a failed mkdirs becomes an error.
     */
    private File writeCacheFile(String fileName, byte[] bytes) throws Exception {
        File cacheDir = new File(getReactApplicationContext().getCacheDir(), "pdf-cache");
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                throw new IllegalStateException("无法创建缓存目录");
            }
        }
        File cacheFile = new File(cacheDir, fileName);
        FileOutputStream fos = new FileOutputStream(cacheFile);
        try {
            fos.write(bytes);
        } finally {
            fos.close();
        }
        return cacheFile;
    }

    /**
     * Overwrites the destination; a file copied onto itself is left as it is. Both streams are
     * closed even when the copy fails.
     */
    private void copyFile(File source, File destination) throws Exception {
        // Canonical paths compare the files after resolving relative parts and symbolic links.
        // Without this check, opening the destination for writing would empty the source before it
        // was read.
        if (source.getCanonicalPath().equals(destination.getCanonicalPath())) {
            return;
        }
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(source);
            outputStream = new FileOutputStream(destination);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Loads the whole file into memory. A missing path or a directory throws, which downloadFile
     * turns into a rejection.
     */
    private byte[] readFileBytes(String path) throws Exception {
        File file = new File(path);
        if (!file.exists() || !file.isFile()) {
            throw new IllegalStateException("文件不存在");
        }
        FileInputStream inputStream = new FileInputStream(file);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return outputStream.toByteArray();
        } finally {
            inputStream.close();
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Results for any other request are left alone.
        if (requestCode != REQUEST_SAVE) {
            return;
        }
        // A dismissed picker, or one that returns no URI, resolves as cancelled instead of
        // rejecting.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            resolveCancelled();
            return;
        }
        Uri uri = data.getData();
        // The bytes leave the pending slot before the worker starts, so the worker keeps its own
        // reference even if the slot is cleared meanwhile.
        byte[] bytes = pendingBytes;
        pendingBytes = null;
        if (bytes == null || bytes.length == 0) {
            rejectPromise("DOWNLOAD_FAILED", "文件内容为空");
            return;
        }
        // Captured so that a save that is cancelled or replaced during the write is not settled a
        // second time.
        Promise promise = pendingPromise;
        new Thread(() -> {
            try {
                writeToUri(uri, bytes);
                settleIfPending(promise, () -> resolveSuccess("保存成功"));
            } catch (Exception e) {
                settleIfPending(promise, () -> rejectPromise("DOWNLOAD_FAILED", e.getMessage()));
            }
        }).start();
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    /**
     * Runs on the UI thread once the bytes are loaded. With no pending save the bytes are dropped,
     * and with no current activity the save is rejected, because the picker needs an activity to
     * start from.
     */
    private void openSavePicker() {
        if (pendingPromise == null) {
            pendingBytes = null;
            return;
        }
        Activity activity = getCurrentActivity();
        if (activity == null) {
            rejectPromise("DOWNLOAD_FAILED", "无法打开保存面板");
            return;
        }
        try {
            // The user picks where to create a new PDF, and the chosen URI comes back in
            // onActivityResult under REQUEST_SAVE.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_TITLE, pendingFileName);
            activity.startActivityForResult(intent, REQUEST_SAVE);
        } catch (Exception e) {
            rejectPromise("DOWNLOAD_FAILED", e.getMessage());
        }
    }

    private void writeToUri(Uri uri, byte[] bytes) throws Exception {
        // openOutputStream can return null, which is turned into an error here.
        OutputStream outputStream = getReactApplicationContext().getContentResolver().openOutputStream(uri);
        if (outputStream == null) {
            throw new IllegalStateException("无法写入文件");
        }
        try {
            outputStream.write(bytes);
        } finally {
            outputStream.close();
        }
    }

    /**
     * Loads the whole response body into memory with a 15 s connect timeout and a 60 s read
     * timeout. A status outside 200 to 299 fails with the code in parentheses, so 404 gives a
     * message ending in (404).
     */
    private byte[] downloadBytes(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(60000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("Accept", "application/pdf,*/*");

        InputStream inputStream = null;
        try {
            connection.connect();
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IllegalStateException("下载失败(" + responseCode + ")");
            }
            inputStream = connection.getInputStream();
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            return outputStream.toByteArray();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            // disconnect runs even when the status check throws.
            connection.disconnect();
        }
    }

    /**
     * Does nothing when no save is pending, so a second attempt to settle has no effect.
     */
    private void resolveSuccess(String message) {
        if (pendingPromise == null) {
            return;
        }
        WritableMap result = Arguments.createMap();
        result.putBoolean("success", true);
        result.putString("message", message);
        pendingPromise.resolve(result);
        clearPending();
    }

    /**
     * Cancelling is reported as a resolved result with success and cancelled both true, not as a
     * rejection.
     */
    private void resolveCancelled() {
        if (pendingPromise == null) {
            return;
        }
        WritableMap result = Arguments.createMap();
        result.putBoolean("success", true);
        result.putBoolean("cancelled", true);
        pendingPromise.resolve(result);
        clearPending();
    }

    /**
     * Clears the state even when nothing was pending; a null message falls back to a default text.
     */
    private void rejectPromise(String code, String message) {
        if (pendingPromise != null) {
            pendingPromise.reject(code, message == null ? "下载失败" : message);
        }
        clearPending();
    }

    /**
     * Settles on the UI thread, and only while promise is still the pending download, so a worker of
     * a cancelled or replaced download leaves the newer one alone.
     */
    private void settleIfPending(Promise promise, Runnable settle) {
        UiThreadUtil.runOnUiThread(() -> {
            if (pendingPromise == promise) {
                settle.run();
            }
        });
    }

    /**
     * All three fields are reset together so that a later save starts with none of this one's
     * data.
     */
    private void clearPending() {
        pendingPromise = null;
        pendingBytes = null;
        pendingFileName = null;
    }

    /**
     * A null map, a missing key or a null value all read as an empty string, which the callers'
     * TextUtils.isEmpty checks treat as not given.
     */
    private String getOptionalString(ReadableMap map, String key) {
        if (map == null || !map.hasKey(key) || map.isNull(key)) {
            return "";
        }
        return map.getString(key);
    }

    /**
     * Removes a data URL header, so data:application/pdf;base64,AAAA becomes AAAA; a string with a
     * comma but no data: prefix is kept whole.
     */
    private String stripBase64Prefix(String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        int index = data.indexOf(',');
        if (data.startsWith("data:") && index >= 0) {
            return data.substring(index + 1);
        }
        return data;
    }

    /**
     * Each of \ / : * ? " < > | becomes an underscore, blank names become download.pdf, and .pdf
     * is appended unless the name already ends in it in any letter case. For example a/b:c gives
     * a_b_c.pdf, Report.PDF stays as it is, and a name of only spaces gives download.pdf.
     */
    private String sanitizeFileName(String name) {
        String base = TextUtils.isEmpty(name) ? "download.pdf" : name.replaceAll("[\\\\/:*?\"<>|]", "_");
        base = base.trim();
        if (TextUtils.isEmpty(base)) {
            base = "download.pdf";
        }
        if (!base.toLowerCase().endsWith(".pdf")) {
            base += ".pdf";
        }
        return base;
    }
}
