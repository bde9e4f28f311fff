package app.upload;

import static com.cydedex.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.cydedex.CydedexApp;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.http.UrlConfig;
import backup.AlbumTask;
import backup.BackupDatabaseHelper;
import cloudstub.CloudServer;
import cydedex.storage.StorageConfig;
import file2.FileTransferListener;
import file2.StringFileListener;

/**
 * The background backup (UploadManager2, started by MainActivity) hands the album files
 * still waiting in the backup table to UploadQueue, which sends them to the cloud disk and marks
 * them done; a full disk stops the queue.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CydedexApp.class)
public class UploadQueueTest {
    private CloudServer cloud;
    private HttpServer disk;
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    private volatile String uploadAnswer = "ok";
    private BackupDatabaseHelper table;
    private final List<String> done = new CopyOnWriteArrayList<>();
    private final List<String> failed = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        disk = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        disk.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String answer = "ok";
            if (path.equals(UrlConfig.cloudDiskUploadPath)) {
                uploads.add(exchange.getRequestURI().getQuery());
                answer = uploadAnswer;
            }
            exchange.getRequestBody().readAllBytes();
            byte[] out = ("{\"result\":\"" + answer + "\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        disk.start();
        JSONObject hosts = cloud.hostsTable();
        hosts.put("vdr_address", new org.json.JSONArray().put("http://127.0.0.1:" + disk.getAddress().getPort()));
        UrlConfig.loadHosts(hosts);
        StorageConfig.setActive(false);
        table = new BackupDatabaseHelper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        disk.stop(0);
        cloud.stop();
    }

    private String waitingPhoto(String name) throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        }
        table.insertAlbumTask(new AlbumTask("folder1", photo.getPath(), 0, 1, ""));
        return photo.getPath();
    }

    /** What UploadManager2.uploadUnfinished hands the queue: every task the table still lists. */
    private void resumeUnfinished() {
        UploadQueue.getInstance().start(table.listUnfinishedTasks(), table, new StringFileListener() {
            @Override
            public void onStart(String folderId, File file, StorageConfig.ClearType type) {
                done.add(file.getName());
            }

            @Override
            public void onProgress(File file, StorageConfig.ClearType type, int current) {
            }

            @Override
            public void onError(File file, StorageConfig.ClearType type) {
                failed.add(file.getName());
            }

            @Override
            public void onComplete(String folderId, StorageConfig.ClearType type) {
            }
        });
    }

    @Test
    public void waitingPhotoIsUploadedAndMarkedDone() throws Exception {
        String path = waitingPhoto("backup1.jpg");
        resumeUnfinished();

        await(() -> table.queryAlbumTask(new AlbumTask("folder1", path, 0, 0, "")).getStatus() == 2);
        assertTrue(table.listUnfinishedTasks().isEmpty());
        assertEquals("[backup1.jpg]", done.toString());
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0), uploads.get(0).contains("dirId=folder1") && uploads.get(0).contains("name=backup1.jpg"));
    }

    @Test
    public void aWaitingFileThatIsNoPhotoDoesNotStopTheQueue() throws Exception {
        File notes = new File(RuntimeEnvironment.getApplication().getFilesDir(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write(new byte[]{1, 2, 3});
        }
        table.insertAlbumTask(new AlbumTask("folder1", notes.getPath(), 0, 1, ""));
        String path = waitingPhoto("backup4.jpg");
        resumeUnfinished();

        await(() -> table.queryAlbumTask(new AlbumTask("folder1", path, 0, 0, "")).getStatus() == 2);
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0), uploads.get(0).contains("name=backup4.jpg"));
    }

    /** The backup's small-file uploader (FileUploader2): a disk host that moves the upload (307) gets the whole photo at the new address. */
    @Test
    public void anUploadTheDiskHostRedirectsReachesTheNewAddressWhole() throws Exception {
        List<byte[]> moved = new CopyOnWriteArrayList<>();
        disk.createContext(UrlConfig.diskUploadFilePath, exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("Location", "/moved?" + exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(307, -1);
            exchange.close();
        });
        disk.createContext("/moved", exchange -> {
            moved.add(exchange.getRequestBody().readAllBytes());
            byte[] out = "{\"result\":\"ok\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        File photo = new File(waitingPhoto("backup5.jpg"));
        ArrayList<File> files = new ArrayList<>();
        files.add(photo);
        FileUploader2.withFiles(files).start("folder1", new FileTransferListener() {
            @Override
            public void onStart(File file, StorageConfig.ClearType type) {
                failed.add(file.getName());
            }

            @Override
            public void onProgress(File file, StorageConfig.ClearType type, int progress) {
            }

            @Override
            public void onComplete(File file, StorageConfig.ClearType type) {
                done.add(file.getName());
            }

            @Override
            public void onCancel(StorageConfig.ClearType type) {
            }
        });

        await(() -> !done.isEmpty() || !failed.isEmpty());
        assertEquals("[backup5.jpg]", done.toString());
        String body = new String(moved.get(0), "ISO-8859-1");
        assertTrue(body.contains(new String(Files.readAllBytes(photo.toPath()), "ISO-8859-1")));
    }

    @Test
    public void fullDiskStopsTheQueue() throws Exception {
        uploadAnswer = "101500000";
        waitingPhoto("backup2.jpg");
        waitingPhoto("backup3.jpg");
        resumeUnfinished();

        await(() -> !failed.isEmpty());
        Thread.sleep(300);
        assertTrue(StorageConfig.active);
        assertEquals(1, uploads.size());
        assertEquals(2, table.listUnfinishedTasks().size());
    }

}
