/*
 * Calls FileDownloadModule as JavaScript does, through the module React Native built after a
 * consented launch, and checks the files on disk. A loopback HTTP server serves a short PDF byte
 * array for url sources. Save calls open the create-document picker, which tests answer by handing
 * a result to MainActivity's shadow, and each promise is awaited by idling the main looper.
 */
package com.midelor.filedownload;

import static com.midelor.JsSide.awaitFound;
import static com.midelor.JsSide.options;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.ReadableMap;
import com.midelor.JsSide;
import com.midelor.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/** FileDownloadModule, found by name in the running app, called as the JavaScript side calls it. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloadModuleTest {
    private static final byte[] PDF = "%PDF-1.4 test document".getBytes();
    /**
     * NO_WRAP keeps the text on one line, so it works as a bare option value or after a data URL
     * header.
     */
    private static final String BASE64 = Base64.encodeToString(PDF, Base64.NO_WRAP);

    private HttpServer server;
    private ActivityController<MainActivity> main;
    private MainActivity activity;
    private FileDownloadModule module;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back; binding to loopback
        // keeps the server local to the test.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only /doc.pdf is served; any other path gets the server's 404, which the failure cases
        // rely on.
        server.createContext("/doc.pdf", exchange -> {
            exchange.sendResponseHeaders(200, PDF.length);
            exchange.getResponseBody().write(PDF);
            exchange.close();
        });
        server.start();
        // FileProvider keeps each authority's roots in a static cache, and every test has new app
        // folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflection opens it before the static map is read with
        // get(null).
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        main = JsSide.launchWithConsent();
        activity = main.get();
        module = JsSide.module("FileDownloadModule");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path;
    }

    private File write(String name, byte[] bytes) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private IntentForResult awaitPicker() {
        // The picker start may come from posted work, so the looper is idled until it appears;
        // each start is taken off the shadow once, so the next call waits for a new one.
        return awaitFound(() -> shadowOf(activity).getNextStartedActivityForResult());
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }

    @Test
    public void downloadFileSavesBytesFromPathBase64AndUrlWhereThePickerPoints() throws Exception {
        // Each row pairs a source with the title the picker must offer: a padded name has its
        // slashes and colons turned into underscores and gains .pdf, an upper-case PDF extension
        // is kept, and no name gives download.pdf.
        Object[][] sources = {
            {options("path", write("source.pdf", PDF).getPath(), "fileName", " a/b:c "), "a_b_c.pdf"},
            {options("base64", "data:application/pdf;base64," + BASE64, "fileName", "Report.PDF"), "Report.PDF"},
            {options("url", url("/doc.pdf")), "download.pdf"},
        };
        for (Object[] source : sources) {
            JsSide promise = new JsSide();
            module.downloadFile((ReadableMap) source[0], promise);
            IntentForResult picker = awaitPicker();
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
            assertEquals("application/pdf", picker.intent.getType());
            assertEquals(source[1], picker.intent.getStringExtra(Intent.EXTRA_TITLE));
            assertEquals(64769, picker.requestCode);

            File target = new File(activity.getCacheDir(), "saved.pdf");
            // Handing back a file URI in the cache dir lets the test read what the module wrote.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
            assertEquals("保存成功", promise.await().result().get("message"));
            assertArrayEquals(PDF, Files.readAllBytes(target.toPath()));
        }
    }

    @Test
    public void downloadFileCancelsOnDismissNewerDownloadAndDestroyAndRejectsBadSources() {
        JsSide dismissed = new JsSide();
        module.downloadFile(options("base64", BASE64), dismissed);
        // A dismissed picker resolves with cancelled true rather than rejecting.
        shadowOf(activity).receiveResult(awaitPicker().intent, Activity.RESULT_CANCELED, null);
        assertEquals(true, dismissed.await().result().get("cancelled"));

        JsSide replaced = new JsSide();
        module.downloadFile(options("base64", BASE64), replaced);
        // Taking this picker start here means the next awaitPicker waits for the newer call's own
        // picker.
        awaitPicker();
        JsSide destroyed = new JsSide();
        // A new download while one waits on its picker resolves the older one as cancelled.
        module.downloadFile(options("base64", BASE64), destroyed);
        assertEquals(true, replaced.await().result().get("cancelled"));
        awaitPicker();
        main.pause().stop().destroy();
        assertEquals(true, destroyed.await().result().get("cancelled"));

        // These run after MainActivity is gone, yet each rejects with its source's own code: a 404
        // puts the status in the message, and a missing path and options with only a fileName are
        // refused.
        String[][] failures = {
            {"url", url("/missing.pdf"), "DOWNLOAD_FAILED 下载失败(404)"},
            {"path", "/no/such.pdf", "DOWNLOAD_FAILED 文件不存在"},
            {"fileName", "a.pdf", "INVALID_PARAMS url or base64 is required"},
        };
        for (String[] failure : failures) {
            JsSide promise = new JsSide();
            module.downloadFile(options(failure[0], failure[1]), promise);
            assertEquals(failure[2], promise.await().error());
        }
    }

    @Test
    public void aReplacedDownloadsLateBytesOrFailureLeaveTheNewerDownloadAlone() throws Exception {
        byte[] newer = "%PDF-1.4 newer document".getBytes();
        // Runs once with the replaced download's late response succeeding and once with it
        // arriving as a 404.
        for (int status : new int[] {200, 404}) {
            CountDownLatch release = new CountDownLatch(1);
            // A new path each round, since the server refuses a second context on the same path;
            // the handler holds its response until the latch is released.
            server.createContext("/slow" + status, exchange -> {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(status, PDF.length);
                exchange.getResponseBody().write(PDF);
                exchange.close();
            });
            // The first download's promise is discarded; it is still blocked on the server when
            // the newer base64 download replaces it.
            module.downloadFile(options("url", url("/slow" + status)), new JsSide());
            JsSide promise = new JsSide();
            module.downloadFile(options("base64", Base64.encodeToString(newer, Base64.NO_WRAP)), promise);
            // This is the newer download's picker, since the replaced one never got its bytes in
            // time.
            IntentForResult picker = awaitPicker();
            release.countDown();
            // The replaced download's worker has ended once no thread runs the module's code.
            awaitFound(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                    .anyMatch(frame -> frame.getClassName().equals(FileDownloadModule.class.getName())) ? null : true);
            // Any work the finished worker posted to the main thread runs now, before the newer
            // picker's result arrives.
            shadowOf(Looper.getMainLooper()).idle();

            File target = new File(activity.getCacheDir(), "newer.pdf");
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
            assertEquals("保存成功", promise.await().result().get("message"));
            // The newer bytes, not the replaced download's PDF, end up in the chosen file, and the
            // newer promise still resolves as saved.
            assertArrayEquals(newer, Files.readAllBytes(target.toPath()));
        }
    }

    @Test
    public void cancelDownloadResolvesThePendingDownloadCancelled() {
        JsSide pending = new JsSide();
        module.downloadFile(options("base64", BASE64), pending);
        awaitPicker();
        JsSide cancel = new JsSide();
        // cancelDownload resolves its own promise with true and ends the pending picker wait as
        // cancelled.
        module.cancelDownload(cancel);
        assertEquals(true, cancel.await().value());
        assertEquals(true, pending.await().result().get("cancelled"));
    }

    @Test
    public void prepareFileWritesBase64AndUrlBytesToPdfCache() throws Exception {
        // A name without an extension gains .pdf and a url with no name is stored as download.pdf,
        // both under pdf-cache in the cache dir.
        Object[][] sources = {
            {options("base64", "data:application/pdf;base64," + BASE64, "fileName", "report"), "report.pdf"},
            {options("url", url("/doc.pdf")), "download.pdf"},
        };
        for (Object[] source : sources) {
            JsSide promise = new JsSide();
            module.prepareFile((ReadableMap) source[0], promise);
            Map<String, Object> result = promise.await().result();
            File cached = new File(activity.getCacheDir(), "pdf-cache/" + source[1]);
            assertEquals(cached.getAbsolutePath(), result.get("path"));
            assertEquals(source[1], result.get("fileName"));
            // The map holds the size as a Double, so the expected length is boxed as double to
            // match.
            assertEquals((double) PDF.length, result.get("size"));
            assertEquals("准备完成", result.get("message"));
            assertArrayEquals(PDF, Files.readAllBytes(cached.toPath()));
        }
    }

    @Test
    public void readFileBase64ChunkReadsTheFileInChunksThatJoin() throws Exception {
        String path = write("chunks.pdf", PDF).getPath();
        StringBuilder joined = new StringBuilder();
        int offset = 0;
        boolean done = false;
        while (!done) {
            JsSide promise = new JsSide();
            // The offset advances by the length the module reports, not the 5 requested, so the
            // loop works for any chunk size it returns and stops when it reports done.
            module.readFileBase64Chunk(options("path", path, "offset", offset, "length", 5), promise);
            Map<String, Object> result = promise.await().result();
            joined.append(result.get("chunk"));
            offset += (Integer) result.get("length");
            done = (Boolean) result.get("done");
        }
        // The reported lengths add up to the file's 22 bytes and the joined chunks decode to the
        // same bytes, so chunks neither overlap nor leave gaps.
        assertEquals(PDF.length, offset);
        assertArrayEquals(PDF, Base64.decode(joined.toString(), Base64.DEFAULT));
    }

    @Test
    public void readFileBase64ChunkRejectsBadOffsetMissingFileAndEmptyPath() throws Exception {
        // An offset of 23 on the 22-byte file is past its end and rejects; an empty path gets its
        // own INVALID_PARAMS code, apart from a path that names no file.
        Object[][] failures = {
            {options("path", write("short.pdf", PDF).getPath(), "offset", PDF.length + 1), "READ_FAILED 读取偏移无效"},
            {options("path", "/no/such.pdf"), "READ_FAILED 文件不存在"},
            {options("path", ""), "INVALID_PARAMS 文件路径无效"},
        };
        for (Object[] failure : failures) {
            JsSide promise = new JsSide();
            module.readFileBase64Chunk((ReadableMap) failure[0], promise);
            assertEquals(failure[1], promise.await().error());
        }
    }

    @Test
    public void getShareablePathCopiesIntoPdfShare() throws Exception {
        JsSide promise = new JsSide();
        // The copy goes to pdf-share in the external cache dir, with .pdf added to the given name.
        module.getShareablePath(options("path", write("original.pdf", PDF).getPath(), "fileName", "shared"), promise);
        Map<String, Object> result = promise.await().result();
        File copy = new File(activity.getExternalCacheDir(), "pdf-share/shared.pdf");
        assertEquals(copy.getAbsolutePath(), result.get("path"));
        assertEquals("shared.pdf", result.get("fileName"));
        assertEquals((double) PDF.length, result.get("size"));
        assertArrayEquals(PDF, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void shareToWechatSendsAFileProviderUriToWechatOrAChooser() throws Exception {
        String path = write("wechat.pdf", PDF).getPath();
        JsSide withoutWechat = new JsSide();
        // No installed activity matches yet, so the module falls back to a chooser; this promise's
        // result is not checked.
        module.shareToWechat(options("path", path), withoutWechat);
        withoutWechat.await();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        ComponentName wechat = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "application/pdf");
        // The default category is needed because activities are resolved for startActivity only
        // through filters that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(wechat);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(wechat, filter);
        JsSide withWechat = new JsSide();
        module.shareToWechat(options("path", path), withWechat);
        assertEquals("已打开微信", withWechat.await().result().get("message"));
        Intent sent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.tencent.mm", sent.getPackage());
        Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.midelor.fileprovider", uri.getAuthority());
        // Reading through the content resolver shows the FileProvider URI resolves to the written
        // file.
        assertArrayEquals(PDF, read(activity.getContentResolver().openInputStream(uri)));

        JsSide missing = new JsSide();
        module.shareToWechat(options("path", "/no/such.pdf"), missing);
        assertEquals("SHARE_FAILED 文件不存在", missing.await().error());
    }

    @Test
    public void openWithOtherAppStartsAChooserForTheFileProviderUri() throws Exception {
        JsSide promise = new JsSide();
        module.openWithOtherApp(options("path", write("view.pdf", PDF).getPath()), promise);
        assertEquals("已打开", promise.await().result().get("message"));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a view intent carrying the PDF type and a readable content URI.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertArrayEquals(PDF, read(activity.getContentResolver().openInputStream(view.getData())));

        JsSide missing = new JsSide();
        module.openWithOtherApp(options("path", "/no/such.pdf"), missing);
        assertEquals("OPEN_FAILED 文件不存在", missing.await().error());
    }
}
