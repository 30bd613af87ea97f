/*
 * Integration tests that run VmeService against a local HTTP manager from VmeManagerStandIn,
 * seeded from stubs/manager.json. start brings up one shared manager with 600 extra servers and
 * one logged-in service that most tests use, and stop closes both. Tests that need other data or
 * timing start their own manager through standIn. What one test writes to the shared manager stays
 * visible to the others, so each uses its own task and bucket names. ConnectRelay acts as an HTTP
 * CONNECT proxy so the proxy-transporter path runs over loopback.
 */
package com.company.product.libs.vme.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.vme.exception.AuthInvalidException;
import com.company.product.libs.vme.exception.HttpException;
import com.company.product.libs.vme.exception.VmeFailures;
import com.company.product.libs.vme.exception.VmeNotFoundException;
import com.company.product.libs.vme.model.ApplianceSettingsDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.InstanceSyncProbe;
import com.company.product.libs.vme.model.LicenseDto;
import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.VmeTaskExecutionResult;
import com.company.product.libs.vme.model.ZoneDto;
import com.company.product.libs.vme.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.vme.service.connection.VmeConnection;
import com.company.product.libs.vme.standin.VmeManagerStandIn;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each job of the library through new VmeService(...) against the stand-in manager of stubs/.
 */
class VmeServiceJobsTest {

    private static final String HOST = "127.0.0.1";
    private static VmeManagerStandIn manager;
    private static VmeService service;

    @BeforeAll
    static void start() throws Exception {
        // 600 more servers in zone 1, so that the listing fans out over parallel pages.
        manager = standIn(0, data -> {
            // Ids 1001 to 1600 add 600 servers in zone 1 after the file's own servers; j3 relies
            // on this count and order.
            for (int id = 1001; id <= 1600; id++) {
                JsonObject server = new JsonObject();
                server.addProperty("id", id);
                server.addProperty("name", "vm-" + id);
                server.addProperty("zoneId", 1);
                // Marked as no hypervisor, they stay out of listHypervisorHosts, which j3 expects
                // to give only 1 and 2.
                server.addProperty("vmHypervisor", false);
                // The data is edited before standIn starts the manager, so the manager serves the
                // listing with these servers from its first request.
                data.getAsJsonObject("/api/servers").getAsJsonArray("servers").add(server);
            }
        });
        // A single login shared by every test that needs no manager of its own; stop closes it.
        service = new VmeService(HOST, manager.getPort(), "admin", "admin-secret", null);
    }

    @AfterAll
    static void stop() throws Exception {
        service.close();
        manager.close();
    }

    /**
     * The path is resolved against the working directory. Port 0 picks a free port, while a port
     * given explicitly lets j1 start a new manager where an earlier one ran.
     */
    static VmeManagerStandIn standIn(int port, Consumer<JsonObject> change) throws Exception {
        JsonObject data = JsonParser.parseString(Files.readString(Path.of("stubs/manager.json"))).getAsJsonObject();
        change.accept(data);
        return new VmeManagerStandIn(data, port);
    }

    @Test
    void j1LogsInAndRenewsByRefreshToken() throws Exception {
        // The stand-in refuses a token 31 s after issuing it; renewal is due at 30 s.
        try (VmeManagerStandIn shortLived = standIn(0, data -> data.addProperty("tokenValiditySeconds", 31))) {
            // Two users on one manager each hold their own token, and closing operator clears only
            // its own.
            VmeService admin = new VmeService(HOST, shortLived.getPort(), "admin", "admin-secret", null);
            VmeService operator = new VmeService(HOST, shortLived.getPort(), "operator", "operator-secret", null);
            assertTrue(admin.hasBearerToken() && operator.hasBearerToken());
            operator.close();
            assertFalse(operator.hasBearerToken());
            int restartedPort;
            VmeService survivor;
            // survivor logs in to a manager that is shut down at the end of this block; its port
            // is kept for a restart below.
            try (VmeManagerStandIn beforeRestart = standIn(0, data -> data.addProperty("tokenValiditySeconds", 31))) {
                restartedPort = beforeRestart.getPort();
                survivor = new VmeService(HOST, restartedPort, "admin", "admin-secret", null);
            }
            // Waiting 32 s passes the 31 s validity, so the next calls must renew; this makes j1
            // last over half a minute.
            Thread.sleep(32_000);
            assertEquals("8.0.4", admin.getApplianceVersion());
            // admin's manager still knows its refresh token, so renewal takes exactly one refresh
            // grant and no password login.
            assertEquals(1, shortLived.getRefreshGrants());
            // The restarted manager knows no earlier refresh token: the renewal logs in by password again.
            try (VmeManagerStandIn restarted = standIn(restartedPort, data -> { })) {
                assertEquals("8.0.4", survivor.getApplianceVersion());
                // Zero refresh grants on the new manager confirms the renewal went by password.
                assertEquals(0, restarted.getRefreshGrants());
            }
            survivor.close();
            admin.close();
            assertFalse(admin.hasBearerToken());

            // A wrong password fails inside the constructor, so no service object is returned.
            assertThrows(AuthInvalidException.class, () -> new VmeService(HOST, shortLived.getPort(), "admin", "wrong", null));
        }
        int closedPort;
        // Binding port 0 and closing the socket right away yields a port that was free a moment
        // ago and now has no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Only the classification is checked, not the exception type: the refused connection must
        // count as the manager being unavailable.
        Exception unreachable = assertThrows(Exception.class, () -> new VmeService(HOST, closedPort, "admin", "admin-secret", null));
        assertTrue(VmeFailures.isManagerUnavailable(unreachable));
    }

    @Test
    void j2ReadsTheAppliance() throws Exception {
        assertEquals("8.0.4", service.getApplianceVersion());
        // getVmeAppliance returns a Boolean that assertTrue unboxes, so a missing value would
        // throw instead of failing the assertion.
        ApplianceSettingsDto settings = service.getApplianceSettings();
        assertEquals("vme-01", settings.getApplianceId());
        assertTrue(settings.getVmeAppliance());
        LicenseDto license = service.getLicense();
        assertEquals("enterprise", license.getProductTier());
        assertEquals(64, license.getMaxMvmSockets());
    }

    @Test
    void j3ListsTheInventoryToTheEnd() throws Exception {
        assertEquals(List.of("Production", "Lab"), service.listGroups().getGroups().stream().map(g -> g.getName()).collect(Collectors.toList()));
        assertEquals(List.of(1L, 2L), service.listZones().getZones().stream().map(ZoneDto::getId).collect(Collectors.toList()));
        assertEquals(2, service.listClusters(1L).getClusters().size());
        assertEquals(List.of(1L, 2L), service.listNetworks(1L).getNetworks().stream().map(NetworkDto::getId).collect(Collectors.toList()));
        assertEquals(List.of("gfs-a", "local-host-02"), service.listDataStores(1L).getDatastores().stream().map(d -> d.getName()).collect(Collectors.toList()));
        assertEquals(List.of(1L, 2L), ids(service.listHypervisorHosts(1L)));

        // 604 is the file's 4 servers in zone 1 plus the 600 added in start, so listAllServers
        // must read every page.
        List<Long> servers = ids(service.listAllServers(1L));
        assertEquals(604, servers.size());
        // Pages come back in order: the file's servers 1 to 4 first, then 1001 onward, with 1600
        // at index 603.
        assertEquals(List.of(1L, 2L, 3L, 4L, 1001L), servers.subList(0, 5));
        assertEquals(1600L, servers.get(603));
        // A second argument of 1 must not change the result: the same 604 ids in the same order.
        assertEquals(servers, ids(service.listAllServers(1L, 1)));
        // A second argument of 2 still returns all three instances of zone 1.
        assertEquals(List.of(1L, 2L, 3L), service.listAllInstances(1L, 2).stream().map(InstanceDto::getId).collect(Collectors.toList()));

        // This page holds 3 and 4, which follow 1 and 2 in the full listing, yet its meta total
        // still reports all 604 servers of the zone.
        assertEquals(List.of(3L, 4L), ids(service.listServers(2, 2L, 1L).getServers()));
        assertEquals(604L, service.listServers(2, 2L, 1L).getMeta().getTotal());
        assertEquals(2, service.listInstances(2, 0L, 1L).getInstances().size());
        assertEquals(2, service.listResourcePoolsInCloud(1L, 10, 0L).getResourcePools().size());

        // Zone 2 holds no servers and no instances.
        assertTrue(service.listAllServers(2L).isEmpty());
        assertTrue(service.listAllInstances(2L).isEmpty());
    }

    @Test
    void j4ReadsOneRecord() throws Exception {
        assertEquals("Edge", service.getZone(2).getName());
        assertEquals("cluster-b", service.getCluster(2).getName());
        assertEquals("off", service.getServer(4).getPowerState());
        InstanceDto web = service.getInstance(1);
        assertEquals("web-01", web.getName());
        assertTrue(web.getConfig().getUefi());
        assertFalse(web.getConfig().getTpm());
        // Duplicates and the unknown id 999 drop out, and each server comes back once in the
        // manager's order, not the order asked for.
        assertEquals(List.of(3L, 4L), ids(service.getServersByIds(List.of(4L, 3L, 4L, 999L))));

        // A missing record reads as null, whereas apiDelete in j7 throws VmeNotFoundException.
        assertNull(service.getServer(999));
        assertNull(service.getInstance(999));
    }

    @Test
    void j5ReadsCatalogsAndOptions() throws Exception {
        assertEquals(2, service.listServicePlans().getServicePlans().size());
        // Catalog lists keep the file's order, so index 1 of the instance types is rocky.
        assertEquals("rocky", service.listInstanceTypes().getInstanceTypes().get(1).getCode());
        assertEquals("mvm", service.listProvisionTypes().getProvisionTypes().get(0).getCode());
        assertEquals(List.of("pool-a", "pool-b"), service.listZonePoolOptions(1, null, 1).getData().stream()
                .map(o -> o.getName()).collect(Collectors.toList()));
        assertEquals(3, service.listPlacementStrategyOptions().getData().size());
    }

    @Test
    void j6TracksInstanceChanges() throws Exception {
        // The probe reports the newest update stamp and the total count, 3, for zone 1.
        InstanceSyncProbe probe = service.probeInstanceSync(1L);
        assertEquals("2026-12-05T16:45:00Z", probe.getNewestLastUpdated());
        assertEquals(3, probe.getTotal());
        // Of the three instances, instance 1 changed before the given stamp and is left out; the
        // other two come back as 3 then 2.
        List<InstanceDto> changed = service.listInstancesChangedSince(1L, "2026-12-02T00:00:00Z", 10);
        assertEquals(List.of(3L, 2L), changed.stream().map(InstanceDto::getId).collect(Collectors.toList()));

        // Three changes against a cap of 1 give cap + 1 rows.
        assertEquals(2, service.listInstancesChangedSince(1L, "2026-01-01T00:00:00Z", 1).size());
    }

    @Test
    void j7MakesRawApiCalls() throws Exception {
        // Query parameters go in the path as given, and raw replies are checked by substring.
        assertTrue(service.apiGet("/api/zones?max=1").getContent().contains("Main DC"));
        String created = service.apiPost("/api/tasks", "{\"task\":{\"name\":\"raw\"}}").getContent();
        // The id is read from the task object of the creation reply and reused for the update and
        // the delete.
        long id = JsonParser.parseString(created).getAsJsonObject().getAsJsonObject("task").get("id").getAsLong();
        assertTrue(service.apiPut("/api/tasks/" + id, "{\"task\":{\"name\":\"renamed\"}}").getContent().contains("renamed"));
        String bucket = service.apiPost("/api/archives/buckets", "{\"archiveBucket\":{\"name\":\"raw-bucket\"}}").getContent();
        long bucketId = JsonParser.parseString(bucket).getAsJsonObject().getAsJsonObject("archiveBucket").get("id").getAsLong();
        // The upload sends a file name, a content type, the bytes and an extra form field
        // filePath, under which the listing then shows the file.
        service.apiPostMultipart("/api/archives/buckets/" + bucketId + "/upload", "a.txt", "text/plain",
                "text".getBytes(StandardCharsets.UTF_8), Map.of("filePath", "raw"));
        assertTrue(service.apiGet("/api/archives/buckets/" + bucketId + "/list-files").getContent().contains("raw/a.txt"));
        service.apiDelete("/api/tasks/" + id);

        // A second delete of the same id answers 404, which apiDelete raises as
        // VmeNotFoundException.
        assertThrows(VmeNotFoundException.class, () -> service.apiDelete("/api/tasks/" + id));
        HttpException refused = assertThrows(HttpException.class, () -> service.apiPost("/api/tasks", "{\"task\":{\"name\":\"\"}}"));
        // getManagerMessage joins the manager's msg and its error with a colon, as
        // HttpExceptionTest shows.
        assertEquals("Unable to save task: Please enter a name", refused.getManagerMessage());
    }

    @Test
    void j8ManagesStorageAndArchiveBuckets() throws Exception {
        assertTrue(service.listStorageServerTypes().getContent().contains("s3"));
        // The local storage type code is found among the manager's storage server types rather
        // than fixed in the test.
        String typeCode = service.discoverLocalStorageTypeCode();
        assertEquals("local-storage", typeCode);
        long storageId = service.createLocalStorageServer("local-1", typeCode, "/var/archives");
        // The returned id is 2 because the file already holds one storage server, which
        // findFirstStorageServerId returns as 1.
        assertEquals(2, storageId);
        assertEquals(1L, service.findFirstStorageServerId());
        // Before creation the name is unknown, so the lookup gives null rather than throwing.
        assertNull(service.findArchiveBucketIdByName("scripts"));
        long bucketId = service.findOrCreateArchiveBucket("scripts", null);
        // A second call with the same name finds the existing bucket and returns its id, even with
        // a storage id passed this time.
        assertEquals(bucketId, service.findOrCreateArchiveBucket("scripts", storageId));
        assertEquals(bucketId, service.findArchiveBucketIdByName("scripts"));
        // A folder of "bin" stores the file as bin/deploy.sh.
        service.uploadArchiveFile(bucketId, "deploy.sh", "bin", "echo deploy".getBytes(StandardCharsets.UTF_8));
        service.uploadArchiveFile(bucketId, "old.sh", null, "echo old".getBytes(StandardCharsets.UTF_8));
        assertTrue(service.listArchiveFiles(bucketId).getContent().contains("old.sh"));
        // Deleting by file name removes old.sh, while bin/deploy.sh stays.
        service.deleteArchiveFile(bucketId, "old.sh");
        String files = service.listArchiveFiles(bucketId).getContent();
        assertTrue(files.contains("bin/deploy.sh") && !files.contains("old.sh"));

        // The manager refuses an empty bucket name, and its text reaches the HttpException
        // message.
        HttpException refused = assertThrows(HttpException.class, () -> service.findOrCreateArchiveBucket("", storageId));
        assertTrue(refused.getMessage().contains("Please enter a name"));
    }

    @Test
    void j9RunsScriptTasks() throws Exception {
        long inline = service.createInlineScriptTask("greet", "echo hello; echo world");
        // executeTaskOnServer returns the job id, which getTaskExecution turns into a state and an
        // output.
        VmeTaskExecutionResult greeted = service.getTaskExecution(service.executeTaskOnServer(inline, 3));
        assertEquals(VmeTaskExecutionResult.State.SUCCESS, greeted.getState());
        // trim drops the trailing newline, so both echo lines remain, joined by one newline.
        assertEquals("hello\nworld", greeted.getOutput().trim());

        long bucketId = service.findOrCreateArchiveBucket("deploy-bucket", null);
        service.uploadArchiveFile(bucketId, "run.sh", null, "echo \"deployed $1 $2\"".getBytes(StandardCharsets.UTF_8));
        // The task names a file by bucket name and path, and passes "a b" as arguments, which the
        // script sees as $1 and $2.
        long deploy = service.createDeployScriptTask("deploy", "deploy-bucket/run.sh", "a b");
        long deployJob = service.executeTaskOnServer(deploy, 4);
        assertTrue(service.getJobExecution(deployJob).getContent().contains("success"));
        assertEquals("deployed a b", service.getTaskExecution(deployJob).getOutput().trim());

        // Writing to stderr and exiting with status 3 gives FAILED, with the stderr text in
        // getError.
        long failing = service.createInlineScriptTask("fail", "echo broken >&2; exit 3");
        VmeTaskExecutionResult failed = service.getTaskExecution(service.executeTaskOnServer(failing, 3));
        assertEquals(VmeTaskExecutionResult.State.FAILED, failed.getState());
        assertEquals("broken", failed.getError().trim());
        // The process id in the result leads to the process record, which also holds the stderr
        // text.
        assertTrue(service.getProcess(failed.getProcessId()).getContent().contains("broken"));

        service.deleteTask(failing);
        // Once the task is deleted, running it raises VmeNotFoundException.
        assertThrows(VmeNotFoundException.class, () -> service.executeTaskOnServer(failing, 3));
    }

    @Test
    void j10ReadsInstanceFailureDetail() {
        // The detail joins the instance's messages with newlines in order, and instance 1 shows it
        // is given for more than failed instances.
        assertEquals("Cloning image\nDatastore gfs-a is full\nProvision failed", service.getInstanceFailureDetail(3));
        assertEquals("Started", service.getInstanceFailureDetail(1));

        // An instance without such messages gives null.
        assertNull(service.getInstanceFailureDetail(2));
    }

    @Test
    void j13LogsRequestsAndRepliesWithPasswordsMasked() throws Exception {
        List<String> lines = new ArrayList<>();
        // An anonymous logger cut off from its parents collects every message in lines and prints
        // nothing to the console.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        try {
            // Debug mode is static and applies to every connection; with the second flag false,
            // passwords are masked.
            VmeConnection.setDebugMode(true, false, logger);
            try (VmeService logged = new VmeService(HOST, manager.getPort(), "admin", "admin-secret", null)) {
                logged.getApplianceVersion();
            }
            String log = String.join("\n", lines);
            // The login form body appears with the password replaced by asterisks and never in
            // clear.
            assertTrue(log.contains("[*********] (form body)") && !log.contains("admin-secret"));
            // Requests are logged with method and full https URL, and replies with their status
            // and body.
            assertTrue(log.contains("GET https://127.0.0.1:" + manager.getPort() + "/api/whoami"));
            assertTrue(log.contains("RECEIVED: HTTP 200") && log.contains("8.0.4"));

            VmeConnection.setDebugMode(true, true, logger);
            // With the second flag true the raw form body is logged, password included.
            new VmeService(HOST, manager.getPort(), "admin", "admin-secret", null).close();
            assertTrue(String.join("\n", lines).contains("password=admin-secret"));
        } finally {
            // Reset in finally so that a failed assertion cannot leave debug logging on for the
            // other tests.
            VmeConnection.setDebugMode(false, false, null);
        }
    }

    @Test
    void j14GoesThroughTheProxyTransporter() throws Exception {
        // The manager's host name is one that only the relay knows, so no request can bypass it.
        try (ConnectRelay relay = new ConnectRelay(manager.getPort());
             VmeService proxied = new VmeService("manager.invalid", 443, "admin", "admin-secret",
                     new ProxyTransporterHostInfo(HOST, relay.getPort(), new byte[0], new byte[0], "transporter-1", false, null))) {
            assertEquals(2, proxied.listZones().getZones().size());
            assertEquals("web-01", proxied.getServer(3).getName());
            // Only a count above zero is required, not an exact number of tunnels.
            assertTrue(relay.tunnels.get() > 0);
        }
    }

    private static List<Long> ids(List<ServerDto> servers) {
        return servers.stream().map(ServerDto::getId).collect(Collectors.toList());
    }

    /**
     * An HTTP CONNECT relay on 127.0.0.1 that carries every tunnel to the stand-in, whatever host
     * it names, as the proxy transporter would carry it to the manager.
     */
    private static final class ConnectRelay implements AutoCloseable {
        /**
         * Listens on loopback only, with a backlog of 50, on a free port.
         */
        private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        /**
         * Tunnel threads share this counter and j14 reads it, so it is atomic.
         */
        private final AtomicInteger tunnels = new AtomicInteger();

        ConnectRelay(int managerPort) throws IOException {
            // The accept loop runs on a daemon thread so it cannot keep the JVM alive; close makes
            // accept throw, which ends the loop.
            Thread accepting = new Thread(() -> {
                while (!socket.isClosed()) {
                    try {
                        Socket client = socket.accept();
                        // One daemon thread per client connection.
                        Thread tunnel = new Thread(() -> tunnel(client, managerPort));
                        tunnel.setDaemon(true);
                        tunnel.start();
                    } catch (IOException closed) {
                        return;
                    }
                }
            });
            accepting.setDaemon(true);
            accepting.start();
        }

        int getPort() {
            return socket.getLocalPort();
        }

        private void tunnel(Socket client, int managerPort) {
            // Every tunnel goes to the manager's port on loopback, whatever host the CONNECT line
            // names, and both sockets close when tunnel returns.
            try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), managerPort)) {
                InputStream in = client.getInputStream();
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                // The request head is read one byte at a time up to its blank line, so no byte of
                // the stream that follows is swallowed into head.
                for (int b = in.read(); b >= 0; b = in.read()) {
                    head.write(b);
                    // ISO-8859-1 maps each byte to exactly one char, so the text checks see the
                    // raw bytes.
                    if (head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                        break;
                    }
                }
                // Any request other than CONNECT closes the client without a reply.
                if (!head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) {
                    return;
                }
                tunnels.incrementAndGet();
                // After this reply the client treats the tunnel as open, and bytes pass through
                // unchanged.
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                // Client-to-manager copying runs on its own thread while this one copies
                // manager-to-client. When that copy ends, both sockets close, which also ends the
                // other thread.
                Thread up = new Thread(() -> {
                    try {
                        in.transferTo(target.getOutputStream());
                    } catch (IOException ignored) {
                        // the tunnel closed
                    }
                });
                up.setDaemon(true);
                up.start();
                target.getInputStream().transferTo(client.getOutputStream());
            } catch (IOException ignored) {
                // the tunnel closed
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the listening socket stops the accept loop, while open tunnels run until
            // their peers close.
            socket.close();
        }
    }
}
