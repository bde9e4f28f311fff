package app.download;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;


import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import app.files.FileItem;

/**
 * A cloud-memory file is fetched the way DownloadManager2 queues it (addTask, then the
 * manager's call that starts the task): a length probe, then two ranged parts written into one
 * file that gets the file's name when both parts are in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DownloadTaskManagerTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private HttpServer server;
    private final byte[] body = new byte[10001];
    private final CountDownLatch secondPartHeld = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        new Random(7).nextBytes(body);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            byte[] out = body;
            int code = 200;
            if (range != null) {
                String[] ends = range.substring("bytes=".length()).split("-");
                int from = Integer.parseInt(ends[0]);
                int to = Integer.parseInt(ends[1]);
                out = java.util.Arrays.copyOfRange(body, from, to + 1);
                code = 206;
            }
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        // the second part of slow.bin sends its first 4096 bytes, then waits for the test
        server.createContext("/slow.bin", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = range == null ? 0 : Integer.parseInt(range.substring("bytes=".length()).split("-")[0]);
            int to = range == null ? body.length - 1 : Integer.parseInt(range.split("-")[1]);
            exchange.sendResponseHeaders(range == null ? 200 : 206, to - from + 1);
            try (OutputStream os = exchange.getResponseBody()) {
                if (from > 0 && secondPartHeld.getCount() > 0) {
                    os.write(body, from, 4096);
                    os.flush();
                    from += 4096;
                    try {
                        secondPartHeld.await();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                os.write(body, from, to - from + 1);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void downloadsBothPartsIntoTheNamedFile() throws Exception {
        final boolean[] finished = {false};
        FileItem item = new FileItem();
        String url = url("/file.bin");
        DownloadTaskManager.getInstance().addTask(url, dir.getRoot().getPath(), "clip.bin", item, new Progress() {
            @Override
            public void onFinished() {
                finished[0] = true;
            }
        }, changed -> { });
        DownloadTaskManager.getInstance().cancel(url);
        await(() -> finished[0]);

        assertArrayEquals(body, Files.readAllBytes(new File(dir.getRoot(), "clip.bin").toPath()));
        assertEquals(body.length, item.getSize());
        assertFalse(new File(dir.getRoot(), "clip.tmp").exists());
    }

    @Test
    public void pausedAfterOnePartIsInTheDownloadResumesToTheWholeFile() throws Exception {
        final boolean[] paused = {false};
        final boolean[] finished = {false};
        final long[] progress = {0};
        FileItem item = new FileItem();
        String url = url("/slow.bin");
        DownloadTaskManager.getInstance().addTask(url, dir.getRoot().getPath(), "clip.bin", item, new Progress() {
            @Override
            public void onProgress(long currentLength) {
                progress[0] = currentLength;
            }

            @Override
            public void onPause() {
                paused[0] = true;
            }

            @Override
            public void onFinished() {
                finished[0] = true;
            }
        }, changed -> { });
        DownloadTaskManager.getInstance().cancel(url);
        // the first part (bytes 0-4999) is in, the second holds after 4096 bytes
        await(() -> progress[0] == 5000 + 4096 && !new File(dir.getRoot(), "thread0_clip.cache").exists());
        DownloadTaskManager.getInstance().pause(url);
        secondPartHeld.countDown();
        await(() -> paused[0]);
        assertFalse(DownloadTaskManager.getInstance().isRunning(url));

        DownloadTaskManager.getInstance().cancel(url);
        await(() -> finished[0]);
        assertArrayEquals(body, Files.readAllBytes(new File(dir.getRoot(), "clip.bin").toPath()));
    }

    @Test
    public void missingFileMarksTheTaskFailed() throws Exception {
        final FileItem[] changed = {null};
        FileItem item = new FileItem();
        String url = url("/missing.bin");
        DownloadTaskManager.getInstance().addTask(url, dir.getRoot().getPath(), "gone.bin", item, new Progress(), c -> changed[0] = c);
        DownloadTaskManager.getInstance().cancel(url);
        await(() -> changed[0] != null);

        assertEquals(8, item.getState());
        assertFalse(DownloadTaskManager.getInstance().isRunning(url));
    }

    private static class Progress implements DownloadCallback {
        @Override
        public void onProgress(long currentLength) {
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onFinished() {
        }

        @Override
        public void onPause() {
        }
    }

}
