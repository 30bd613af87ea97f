/*
 * Wraps the manager's REST API behind typed calls: inventory listings, single-record lookups, raw
 * JSON and multipart requests, archive and storage setup, and script-task execution and polling.
 * The constructor opens a connection and logs in with the password grant. Every request first
 * passes through ensureFreshToken, which renews the bearer token with the refresh token or the
 * password, then goes through VmeConnection, and assertValidResponse maps error statuses to
 * exceptions. Paged listings share listAllPages, which walks pages sequentially or fans them out
 * on a thread pool, and fails the listing on repeated ids or a shortfall against the reported
 * total.
 */
package com.company.product.libs.vme.service;

import com.company.product.libs.vme.VmeConstants;
import com.company.product.libs.vme.exception.AccessForbiddenException;
import com.company.product.libs.vme.exception.AuthInvalidException;
import com.company.product.libs.vme.exception.HttpException;
import com.company.product.libs.vme.exception.InvalidTargetHostException;
import com.company.product.libs.vme.exception.VmeConnectionTimeoutException;
import com.company.product.libs.vme.exception.VmeException;
import com.company.product.libs.vme.exception.VmeManagerUnavailableException;
import com.company.product.libs.vme.exception.VmeNotFoundException;
import com.company.product.libs.vme.model.ApplianceSettingsDto;
import com.company.product.libs.vme.model.ApplianceSettingsResponse;
import com.company.product.libs.vme.model.ClusterDto;
import com.company.product.libs.vme.model.DataStoreDto;
import com.company.product.libs.vme.model.GetClusterResponse;
import com.company.product.libs.vme.model.GetInstanceResponse;
import com.company.product.libs.vme.model.GetServerResponse;
import com.company.product.libs.vme.model.GetZoneResponse;
import com.company.product.libs.vme.model.GroupDto;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.InstanceSyncProbe;
import com.company.product.libs.vme.model.LicenseDto;
import com.company.product.libs.vme.model.LicenseResponse;
import com.company.product.libs.vme.model.ListClustersResponse;
import com.company.product.libs.vme.model.ListDataStoresResponse;
import com.company.product.libs.vme.model.ListGroupsResponse;
import com.company.product.libs.vme.model.ListInstanceTypesResponse;
import com.company.product.libs.vme.model.ListInstancesResponse;
import com.company.product.libs.vme.model.ListNetworksResponse;
import com.company.product.libs.vme.model.ListProvisionTypesResponse;
import com.company.product.libs.vme.model.ListResourcePoolsResponse;
import com.company.product.libs.vme.model.ListServersResponse;
import com.company.product.libs.vme.model.ListServicePlansResponse;
import com.company.product.libs.vme.model.ListZonesResponse;
import com.company.product.libs.vme.model.NetworkDto;
import com.company.product.libs.vme.model.OAuthTokenResponse;
import com.company.product.libs.vme.model.SelectOptionsResponse;
import com.company.product.libs.vme.model.ServerDto;
import com.company.product.libs.vme.model.VmeTaskExecutionResult;
import com.company.product.libs.vme.model.WhoamiResponse;
import com.company.product.libs.vme.model.ZoneDto;
import com.company.product.libs.vme.model.ZonePoolOptionsResponse;
import com.company.product.libs.vme.proxy.ProxyTransporterHostInfo;
import com.company.product.libs.vme.service.connection.VmeConnection;
import com.company.product.libs.vme.service.connection.VmeHttpRequest;
import com.company.product.libs.vme.service.connection.VmeHttpResponse;
import com.company.product.libs.vme.util.JsonUtils;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * High-level application service for VME operations.
 *
 * Forwards calls to the VME manager API using Bearer token auth.
 */
public class VmeService implements AutoCloseable {
    /**
     * Set in the constructor and set to null by close; it also stores the current bearer access
     * token, so a null connection counts as having no token.
     */
    private VmeConnection connection;
    private final String username;
    private final String password;
    /**
     * Taken from the latest token response and used by ensureFreshToken to choose refresh over
     * password login; it is cleared when the manager answers invalid_grant.
     */
    private String refreshToken;
    /**
     * The instant from which the access token is treated as expired; null means no expiry is known
     * and the token is kept.
     */
    private Instant accessTokenRenewAfter;

    // ---- List paging defaults -------------------------------------------------
    //
    // Inventory listings are always paged; each entity gets its own page size.

    /** Wide listings: groups, zones, clusters, networks, data stores. */
    static final int MAX_WIDE = VmeConstants.LIST_PAGE_MAX;
    /** Server listing page size. */
    static final int MAX_SERVERS = VmeConstants.LIST_PAGE_MAX;
    /** Page size of the newest-first instance change walk. */
    static final int INCREMENTAL_PAGE = 10;

    /**
     * A null port falls back to VmeConstants.DEFAULT_HTTPS_PORT; null username or password fail at
     * once, before any connection is opened. The constructor logs in eagerly, so a returned
     * instance already holds a bearer token.
     */
    public VmeService(
            String host,
            Integer port,
            String username,
            String password,
            ProxyTransporterHostInfo proxyTransporter) throws Exception {
        this.username = Objects.requireNonNull(username, "username");
        this.password = Objects.requireNonNull(password, "password");
        final int usePort = (port != null) ? port : VmeConstants.DEFAULT_HTTPS_PORT;
        // Initialize the connection and login; close it if login fails.
        try {
            this.connection = new VmeConnection(host, usePort, proxyTransporter);
            loginWithPassword();
        } catch (Throwable t) {
            // The connection is still null when the VmeConnection constructor itself threw, so
            // there is nothing to close; otherwise a failed login releases the connection before
            // the original error is rethrown.
            if (this.connection != null) {
                try {
                    close();
                } catch (Throwable t1) {
                    // A failure while closing is only printed, so it cannot hide the login error
                    // that is rethrown next.
                    t1.printStackTrace();
                }
            }
            throw t;
        }
    }

    /**
     * Calling close a second time is a no-op because the connection is set to null after the first
     * call.
     */
    @Override
    public void close() throws Exception {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    /**
     * True only while a connection exists and a login has stored an access token; it does not
     * check whether that token has reached its renew time.
     */
    public boolean hasBearerToken() {
        return connection != null && connection.getBearerAccessToken() != null;
    }

    public ListGroupsResponse listGroups() throws Exception {
        // Parallelism 1 keeps the page fetches on a single worker, and GroupDto::getId feeds the
        // repeated-id check; the merged rows are wrapped in a fresh response object, so only the
        // groups list is set on it.
        final List<GroupDto> all = listAllPages(
                offset -> {
                    ListGroupsResponse page = getJson("/api/groups" + buildListQuery(MAX_WIDE, offset, null), ListGroupsResponse.class);
                    // A missing meta block gives a null total, which makes listAllPages page by
                    // row count until an empty page arrives.
                    return new Page<>(page.getGroups(), (page.getMeta() != null) ? page.getMeta().getTotal() : null);
                }, 1, GroupDto::getId);
        final ListGroupsResponse response = new ListGroupsResponse();
        response.setGroups(all);
        return response;
    }

    public ListZonesResponse listZones() throws Exception {
        final List<ZoneDto> all = listAllPages(
                offset -> {
                    ListZonesResponse page = getJson("/api/zones" + buildListQuery(MAX_WIDE, offset, null), ListZonesResponse.class);
                    return new Page<>(page.getZones(), (page.getMeta() != null) ? page.getMeta().getTotal() : null);
                }, 1, ZoneDto::getId);
        final ListZonesResponse response = new ListZonesResponse();
        response.setZones(all);
        return response;
    }


    public String getApplianceVersion() throws Exception {
        // The build version comes from the appliance section of the whoami answer; null is
        // returned when either the body or that section is absent.
        final WhoamiResponse response = getJson("/api/whoami", WhoamiResponse.class);
        return (response != null && response.getAppliance() != null) ? response.getAppliance().getBuildVersion() : null;
    }

    public ApplianceSettingsDto getApplianceSettings() throws Exception {
        final ApplianceSettingsResponse response = getJson("/api/appliance-settings", ApplianceSettingsResponse.class);
        return (response == null) ? null : response.getApplianceSettings();
    }

    public LicenseDto getLicense() throws Exception {
        final LicenseResponse response = getJson("/api/license", LicenseResponse.class);
        return (response == null) ? null : response.getLicense();
    }

    public ZoneDto getZone(long id) throws Exception {
        // Unlike getServer and getInstance, a 404 here is not turned into null: it reaches
        // assertValidResponse and is thrown as InvalidTargetHostException.
        final GetZoneResponse response = getJson("/api/zones/" + id, GetZoneResponse.class);
        return (response == null) ? null : response.getZone();
    }

    public ClusterDto getCluster(long id) throws Exception {
        final GetClusterResponse response = getJson("/api/clusters/" + id, GetClusterResponse.class);
        return (response == null) ? null : response.getCluster();
    }

    /**
     * Lists clusters across the manager (or only those of one zone when zoneId is non-null).
     * 1-level shape ({@code {"clusters":[...],"meta":...}}).
     */
    public ListClustersResponse listClusters(Long zoneId) throws Exception {
        // A null zoneId leaves zoneId out of the query, so all clusters are paged; otherwise the
        // manager filters by zone.
        final List<ClusterDto> all = listAllPages(
                offset -> {
                    ListClustersResponse page = getJson("/api/clusters" + buildListQuery(MAX_WIDE, offset, zoneId), ListClustersResponse.class);
                    return new Page<>(page.getClusters(), (page.getMeta() != null) ? page.getMeta().getTotal() : null);
                }, 1, ClusterDto::getId);
        final ListClustersResponse response = new ListClustersResponse();
        response.setClusters(all);
        return response;
    }


    public ListResourcePoolsResponse listResourcePoolsInCloud(long zoneId, Integer max, Long offset) throws Exception {
        // Single page only: the caller drives paging with max and offset, and a null max becomes
        // VmeConstants.DEFAULT_LIST_MAX in buildListQuery.
        final String base = String.format("/api/zones/%s/resource-pools", Long.toString(zoneId));
        return getJson(base + buildListQuery(max, offset, null), ListResourcePoolsResponse.class);
    }

    /**
     * Lists the zone pool options for zoneId + provisionTypeId, optionally scoped to a site.
     */
    public ZonePoolOptionsResponse listZonePoolOptions(long zoneId, Long siteId, long provisionTypeId) throws Exception {
        // The ids are longs, so they are concatenated without encoding; siteId is appended only
        // when given.
        String path = "/api/options/zonePools?zoneId=" + zoneId + "&provisionTypeId=" + provisionTypeId
                + ((siteId != null) ? "&siteId=" + siteId : "");
        return getJson(path, ZonePoolOptionsResponse.class);
    }

    // Lists the appliance-wide placement strategies selectable for a provision target.
    public SelectOptionsResponse listPlacementStrategyOptions() throws Exception {
        return getJson("/api/options/placementStrategies", SelectOptionsResponse.class);
    }

    public ListServersResponse listServers(Integer max, Long offset, Long zoneId) throws Exception {
        // One page per call; listAllServers and getServersByIds build on it or on the same path.
        return getJson("/api/servers" + buildListQuery(max, offset, zoneId), ListServersResponse.class);
    }

    /**
     * Lists ALL servers, optionally of one zone, parallel-paged.
     */
    public List<ServerDto> listAllServers(Long zoneId) throws Exception {
        return listAllServers(zoneId, VmeConstants.LIST_SCAN_PARALLELISM_DEFAULT);
    }

    /**
     * Uses the overload that first asks for the live total, so a large inventory can be fetched at
     * fixed offsets in parallel instead of page by page.
     */
    public List<ServerDto> listAllServers(Long zoneId, int parallelism) throws Exception {
        return listAllPages(offset -> {
            ListServersResponse page = listServers(MAX_SERVERS, offset, zoneId);
            return new Page<>(page.getServers(), (page.getMeta() != null) ? page.getMeta().getTotal() : null);
        }, () -> {
            // prefetch the live total: a big inventory fans out instead of walking pages serially
            ListServersResponse count = listServers(1, 0L, zoneId);
            return (count.getMeta() != null) ? count.getMeta().getTotal() : null;
        }, parallelism, ServerDto::getId);
    }

    /**
     * Lists the hypervisor hosts (vmHypervisor=true), optionally of one zone. Paged like the
     * other inventory listings.
     */
    public List<ServerDto> listHypervisorHosts(Long zoneId) throws Exception {
        // buildListQuery always starts the query with "?max=", so appending "&vmHypervisor=true"
        // keeps the query well formed.
        return listAllPages(offset -> {
            ListServersResponse page = getJson("/api/servers" + buildListQuery(MAX_SERVERS, offset, zoneId)
                    + "&vmHypervisor=true", ListServersResponse.class);
            return new Page<>(page.getServers(), (page.getMeta() != null) ? page.getMeta().getTotal() : null);
        }, 1, ServerDto::getId);
    }

    public InstanceSyncProbe probeInstanceSync(Long zoneId) throws Exception {
        // Sorted by lastUpdated descending with max 1, the single row is the most recently changed
        // instance.
        ListInstancesResponse resp = getJson("/api/instances" + buildListQuery(1, 0L, zoneId)
                + "&sort=lastUpdated&direction=desc", ListInstancesResponse.class);
        String newest = (resp.getInstances() != null && !resp.getInstances().isEmpty())
                ? resp.getInstances().get(0).getLastUpdated() : null;
        // A missing meta or total is reported as 0 rather than null.
        long total = (resp.getMeta() != null && resp.getMeta().getTotal() != null)
                ? resp.getMeta().getTotal() : 0;
        return new InstanceSyncProbe(newest, total);
    }

    // -- instance inventory cursor
//
// The walk compares the serialized lastUpdated strings lexicographically,
// which matches chronological order only for a fixed-width UTC format.

    public List<InstanceDto> listInstancesChangedSince(Long zoneId, String mark, int cap) throws Exception {
        // Each page asks for INCREMENTAL_PAGE rows newest-first, which is the stride
        // collectChangedInstances steps its offset by.
        return collectChangedInstances(offset -> {
            ListInstancesResponse page = getJson("/api/instances" + buildListQuery(INCREMENTAL_PAGE, offset, zoneId)
                    + "&sort=lastUpdated&direction=desc", ListInstancesResponse.class);
            return new Page<>(page.getInstances(), (page.getMeta() != null) ? page.getMeta().getTotal() : null);
        }, mark, cap);
    }

    /**
     * Collects instances strictly newer than {@code markLastUpdated}, paging newest-first
     * and STOPPING at the first row not newer than the mark. Exceeding {@code max} returns
     * early ({@link List#size()} > max).
     */
    static List<InstanceDto> collectChangedInstances(PageFetch<InstanceDto> fetch,
                                                     String markLastUpdated, int max) throws Exception {
        // Example: if the mark is the newest value already seen and page one holds three rows
        // newer than it followed by one equal to it, the first three are returned and no further
        // page is fetched. A row with a null lastUpdated also ends the walk, as if it were not
        // newer.
        List<InstanceDto> changed = new ArrayList<>();
        long offset = 0;
        while (true) {
            Page<InstanceDto> page = fetch.fetch(offset);
            if (page.rows == null || page.rows.isEmpty()) {
                break;
            }
            for (InstanceDto row : page.rows) {
                String lastUpdated = row.getLastUpdated();
                if (lastUpdated != null && lastUpdated.compareTo(markLastUpdated) > 0) {
                    changed.add(row);
                } else {
                    // Rows are newest-first: every later row is not newer either.
                    return changed;
                }
                // The check runs after the add, so hitting the cap returns max + 1 rows; the extra
                // row is how a caller can tell the window overflowed.
                if (changed.size() > max) {
                    return changed;
                }
            }
            // A page shorter than INCREMENTAL_PAGE is the last one, so the walk ends without
            // requesting an empty page.
            if (page.rows.size() < INCREMENTAL_PAGE) {
                break;
            }
            offset += INCREMENTAL_PAGE;
        }
        return changed;
    }

    public List<ServerDto> getServersByIds(Collection<Long> serverIds) throws Exception {
        // The LinkedHashSet drops duplicate ids while keeping their first-seen order; an empty
        // collection sends no request and yields an empty list.
        List<Long> ids = new ArrayList<>(new LinkedHashSet<>(serverIds));   // repeated 'id' parameters select several servers in one query
        final int batchSize = MAX_SERVERS;
        List<ServerDto> rows = new ArrayList<>(ids.size());
        // Ids go out in batches of MAX_SERVERS, matching the max of each request, so one page can
        // hold every server of its batch; ids the manager does not know are simply absent from the
        // result.
        for (int from = 0; from < ids.size(); from += batchSize) {
            // Each batch restarts at offset 0 because the id filter, not the offset, selects the
            // rows.
            StringBuilder query = new StringBuilder(buildListQuery(MAX_SERVERS, 0L, null));
            for (Long id : ids.subList(from, Math.min(from + batchSize, ids.size()))) {
                query.append("&id=").append(id);
            }
            ListServersResponse page = getJson("/api/servers" + query, ListServersResponse.class);
            if (page.getServers() != null) {
                rows.addAll(page.getServers());
            }
        }
        return rows;
    }

    /**
     * Lists the appliance catalogs.
     */
    public ListServicePlansResponse listServicePlans() throws Exception {
        // A single request capped at 1000 rows; no further pages are fetched.
        return getJson("/api/service-plans?max=1000", ListServicePlansResponse.class);
    }

    public ListInstanceTypesResponse listInstanceTypes() throws Exception {
        return getJson("/api/instance-types?max=1000", ListInstanceTypesResponse.class);
    }

    /**
     * Lists the appliance-wide provision types.
     */
    public ListProvisionTypesResponse listProvisionTypes() throws Exception {
        return getJson("/api/provision-types?max=1000", ListProvisionTypesResponse.class);
    }

    /**
     * Lists instances. {@code zoneId} scopes to one zone.
     */
    public ListInstancesResponse listInstances(Integer max, Long offset, Long zoneId) throws Exception {
        // One page per call; zoneId, max and offset pass through buildListQuery.
        return getJson("/api/instances" + buildListQuery(max, offset, zoneId), ListInstancesResponse.class);
    }

    /**
     * Lists ALL instances, parallel-paged.
     */
    public List<InstanceDto> listAllInstances(Long zoneId) throws Exception {
        return listAllInstances(zoneId, VmeConstants.LIST_SCAN_PARALLELISM_DEFAULT);
    }

    public List<InstanceDto> listAllInstances(Long zoneId, int parallelism) throws Exception {
        // No count probe here: parallel fetching starts only if the first page comes back full and
        // reports a total.
        return listAllPages(offset -> {
            ListInstancesResponse page = listInstances(MAX_WIDE, offset, zoneId);
            return new Page<>(page.getInstances(), (page.getMeta() != null) ? page.getMeta().getTotal() : null);
        }, parallelism, InstanceDto::getId);
    }

    /**
     * One page: the rows plus the manager's total (null when the manager omits meta.total).
     */
    static final class Page<T> {
        /**
         * May be null when the response body has no list under the expected key; every consumer
         * checks for that.
         */
        private final List<T> rows;
        /**
         * Decides the strategy in listAllPages: a known total allows fixed-offset prefetch and
         * bounds the sequential walk.
         */
        private final Long total;

        Page(List<T> rows, Long total) {
            this.rows = rows;
            this.total = total;
        }
    }

    /**
     * Fetches one page at an offset; throws so transport faults propagate.
     */
    @FunctionalInterface
    interface PageFetch<T> {
        Page<T> fetch(long offset) throws Exception;
    }

    /**
     * Fetches the listing's total record count (null when unknown).
     */
    @FunctionalInterface
    interface TotalFetch {
        Long fetch() throws Exception;
    }

    /**
     * Pages a listing to exhaustion. Page one is fetched alone; when its total is known and
     * the page is full, the rest are prefetched in parallel at fixed offsets of the first
     * page's size. Otherwise it pages sequentially by the observed row counts. A listing that
     * ends before the reported total is a broken inventory listing and fails loudly.
     */
    static <T> List<T> listAllPages(PageFetch<T> fetch, int parallelism,
                                    Function<T, Long> rowId) throws Exception {
        // Page one decides the stride and whether the rest can be fetched in parallel. An empty or
        // missing first page ends the listing with an empty list, without comparing against the
        // total.
        Page<T> first = fetch.fetch(0);
        if (first.rows == null || first.rows.isEmpty()) {
            return new ArrayList<>();
        }
        // One id set spans every page of the listing, so a row served again by any later page is
        // caught.
        Set<Long> seenIds = new HashSet<>();
        List<T> all = new ArrayList<>(first.rows);
        rejectRepeatedIds(first.rows, rowId, seenIds, 0);
        // The first page's row count becomes the stride for the parallel offsets.
        final int pageSize = all.size();
        // MAX_WIDE and MAX_SERVERS both equal VmeConstants.LIST_PAGE_MAX, so this full-page test
        // holds for every listing here.
        if (first.total != null && pageSize >= MAX_SERVERS) {
            // Total-known: prefetch the remaining pages in parallel.
            long remaining = first.total - pageSize;
            if (remaining <= 0) {
                return all;
            }
            // Ceiling division. For example, with a stride of 100 and a total of 250, remaining is
            // 150 and pages is (150 + 99) / 100 = 2, fetched at offsets 100 and 200.
            int pages = (int) ((remaining + pageSize - 1) / pageSize);
            // At least one and at most one thread per remaining page, bounded by the requested
            // parallelism.
            ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, Math.min(parallelism, pages)));
            try {
                List<Future<Page<T>>> futures = new ArrayList<>(pages);
                for (int p = 1; p <= pages; p++) {
                    // A fresh local per iteration, so each task captures its own offset.
                    long offset = (long) p * pageSize;
                    futures.add(pool.submit(() -> fetch.fetch(offset)));
                }
                // Futures are read in submission order, so rows keep their offset order even
                // though fetches finish in any order; the first failed fetch aborts the loop.
                for (int p = 0; p < futures.size(); p++) {
                    Page<T> page = futures.get(p).get();
                    if (page.rows != null) {
                        rejectRepeatedIds(page.rows, rowId, seenIds, (long) (p + 1) * pageSize);
                        all.addAll(page.rows);
                    }
                }
            } catch (ExecutionException ex) {
                // Rethrows the fetch's own exception, for example an AuthInvalidException, instead
                // of the ExecutionException wrapper; an Error cause leaves the wrapper in place.
                throw (ex.getCause() instanceof Exception) ? (Exception) ex.getCause() : ex;
            } finally {
                // shutdownNow also interrupts fetches still running when an earlier page failed.
                pool.shutdownNow();
            }
            // An incomplete listing is broken regardless of WHERE it broke:
            // an early short page or an empty page inside the known count.
            if (all.size() < first.total) {
                throw new VmeException("The inventory listing collected " + all.size()
                        + " of the " + first.total + " records the manager reported; refusing the incomplete listing");
            }
            return all;
        }
        // Sequential paging on ROW COUNT: no total, or a short first page.
        long offset = pageSize;
        while (true) {
            // With a known total the walk stops as soon as the offset reaches it, so no empty page
            // has to be requested.
            if (first.total != null && offset >= first.total) {
                return all;
            }
            Page<T> page = fetch.fetch(offset);
            if (page.rows == null || page.rows.isEmpty()) {
                break;
            }
            rejectRepeatedIds(page.rows, rowId, seenIds, offset);
            all.addAll(page.rows);
            // Advancing by the observed count keeps the walk correct when the manager caps pages
            // below the requested max.
            offset += page.rows.size();
        }
        // An empty page came back before the reported total was reached.
        if (first.total != null) {
            throw new VmeException("The manager returned an empty inventory page at offset " + offset
                    + " before its reported total of " + first.total + " records; refusing the truncated listing");
        }
        return all;
    }

    /**
     * Overload that takes the total from a separate probe, so all pages, including page one, can
     * be fetched at once.
     */
    static <T> List<T> listAllPages(PageFetch<T> fetch, TotalFetch totalFetch,
                                    int parallelism, Function<T, Long> rowId) throws Exception {
        // The caller prefetched the live total (a count probe). A big inventory
        // fans out at FIXED offsets of the full page size.
        Long total = totalFetch.fetch();
        // Falls back to the first-page-driven walk when the count is unknown, fits in one page, or
        // only one worker is allowed.
        if (total == null || total <= MAX_SERVERS || parallelism <= 1) {
            return listAllPages(fetch, parallelism, rowId);
        }
        // Example: a probed total of 250 with a page size of 100 gives pages = (250 + 99) / 100 =
        // 3, at offsets 0, 100 and 200.
        int pages = (int) ((total + MAX_SERVERS - 1) / MAX_SERVERS);
        List<Page<T>> results = new ArrayList<>(pages);
        // Here parallelism is above 1 and pages is at least 2, so the pool always has two or more
        // threads.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(parallelism, pages));
        try {
            List<Future<Page<T>>> futures = new ArrayList<>(pages);
            for (int p = 0; p < pages; p++) {
                long offset = (long) p * MAX_SERVERS;
                futures.add(pool.submit(() -> fetch.fetch(offset)));
            }
            for (Future<Page<T>> future : futures) {
                results.add(future.get());
            }
        } catch (ExecutionException ex) {
            throw (ex.getCause() instanceof Exception) ? (Exception) ex.getCause() : ex;
        } finally {
            pool.shutdownNow();
        }
        // A short first page means the fixed offsets do not fit; fall back to row-count paging.
        Page<T> first = results.get(0);
        if (first.rows == null || first.rows.size() < MAX_SERVERS) {
            return listAllPages(fetch, parallelism, rowId);
        }
        Set<Long> seenIds = new HashSet<>();
        // Sized from the probed total; the intValue narrowing assumes a total that fits in an int.
        List<T> all = new ArrayList<>(total.intValue());
        for (int p = 0; p < results.size(); p++) {
            List<T> rows = results.get(p).rows;
            if (rows != null) {
                // The offset passed is the page's nominal offset and only appears in the error
                // message.
                rejectRepeatedIds(rows, rowId, seenIds, (long) p * MAX_SERVERS);
                all.addAll(rows);
            }
        }
        // Fewer rows than the prefetched total is a broken listing, not a
        // legitimate pagination boundary.
        if (all.size() < total) {
            throw new VmeException("The inventory listing collected " + all.size()
                    + " of the " + total + " records the manager reported; refusing the incomplete listing");
        }
        return all;
    }

    /**
     * Rows with a null id are not checked; any non-null id already in seenIds aborts the listing.
     * The offset only labels the message.
     */
    private static <T> void rejectRepeatedIds(List<T> rows, Function<T, Long> rowId,
                                              Set<Long> seenIds, long offset) throws VmeException {
        for (T row : rows) {
            Long id = rowId.apply(row);
            if (id == null) {
                continue;
            }
            if (!seenIds.add(id)) {
                throw new VmeException("The manager re-served inventory record id " + id
                        + " at page offset " + offset + "; the listing is not advancing and was aborted");
            }
        }
    }

    public ServerDto getServer(long serverId) throws Exception {
        // A 404 is answered with null here before assertValidResponse runs, because that method
        // would otherwise report it as an invalid target host.
        ensureFreshToken();
        final VmeHttpResponse response = connection.get("/api/servers/" + serverId);
        if (response.getStatusCode() == VmeConstants.API_RESPONSE_CODE.NOT_FOUND.getValue()) {
            return null;
        }
        assertValidResponse(response);
        final GetServerResponse parsed = JsonUtils.fromJson(response.getContent(), GetServerResponse.class);
        return (parsed == null) ? null : parsed.getServer();
    }

    public InstanceDto getInstance(long instanceId) throws Exception {
        ensureFreshToken();
        final VmeHttpResponse response = connection.get("/api/instances/" + instanceId);
        if (response.getStatusCode() == VmeConstants.API_RESPONSE_CODE.NOT_FOUND.getValue()) {
            return null;
        }
        assertValidResponse(response);
        final GetInstanceResponse parsed = JsonUtils.fromJson(response.getContent(), GetInstanceResponse.class);
        return (parsed == null) ? null : parsed.getInstance();
    }

    public ListNetworksResponse listNetworks(Long zoneId) throws Exception {
        // Pages sequentially with parallelism 1 and merges every page into one response object.
        final List<NetworkDto> all = listAllPages(
                offset -> {
                    ListNetworksResponse page = getJson("/api/networks" + buildListQuery(MAX_WIDE, offset, zoneId), ListNetworksResponse.class);
                    return new Page<>(page.getNetworks(), (page.getMeta() != null) ? page.getMeta().getTotal() : null);
                }, 1, NetworkDto::getId);
        final ListNetworksResponse response = new ListNetworksResponse();
        response.setNetworks(all);
        return response;
    }

    public ListDataStoresResponse listDataStores(long zoneId) throws Exception {
        // The zone is not sent to the manager: every data store is paged and the zone filter is
        // applied here afterwards.
        final List<DataStoreDto> all = listAllPages(
                offset -> {
                    ListDataStoresResponse page = getJson("/api/data-stores" + buildListQuery(MAX_WIDE, offset, null), ListDataStoresResponse.class);
                    return new Page<>(page.getDatastores(), (page.getMeta() != null) ? page.getMeta().getTotal() : null);
                }, 1, DataStoreDto::getId);
        final ListDataStoresResponse resp = new ListDataStoresResponse();
        // Stores without a zone, or whose zone id differs, are dropped;
        // Long.valueOf(zoneId).equals keeps the comparison null-safe on the DTO side.
        resp.setDatastores(all.stream()
                .filter(d -> d.getZone() != null && Long.valueOf(zoneId).equals(d.getZone().getId()))
                .collect(Collectors.toList()));
        return resp;
    }

    /**
     * Raw GET against any VME API path (relative, e.g. {@code /api/zones?max=50}). Just authenticates
     * (Bearer) and returns the response unparsed.
     */
    public VmeHttpResponse apiGet(String relativePathAndQuery) throws Exception {
        // A 404 here throws InvalidTargetHostException, because assertValidResponse treats it as a
        // wrong host.
        ensureFreshToken();
        final VmeHttpResponse response = connection.get(relativePathAndQuery);
        assertValidResponse(response);
        return response;
    }

    /**
     * Raw JSON POST against any VME API path. Just authenticates and returns the response unparsed.
     */
    public VmeHttpResponse apiPost(String relativePathAndQuery, String jsonBody) throws Exception {
        ensureFreshToken();
        // Only statuses 200 to 204 pass; the body is returned unparsed for the caller to read.
        final VmeHttpResponse response = connection.post(VmeHttpRequest.post(relativePathAndQuery, jsonBody));
        assertValidResponse(response);
        return response;
    }

    /**
     * Raw JSON PUT against any VME API path. Just authenticates and returns the response unparsed.
     */
    public VmeHttpResponse apiPut(String relativePathAndQuery, String jsonBody) throws Exception {
        ensureFreshToken();
        final VmeHttpResponse response = connection.put(VmeHttpRequest.put(relativePathAndQuery, jsonBody));
        assertValidResponse(response);
        return response;
    }

    /**
     * Raw DELETE against any VME API path (e.g. {@code /api/archives/buckets/5/file/x.sh}). Just
     * authenticates and returns the response unparsed.
     */
    public VmeHttpResponse apiDelete(String relativePathAndQuery) throws Exception {
        ensureFreshToken();
        // A DELETE is sent with a null body.
        final VmeHttpResponse response = connection.delete(VmeHttpRequest.delete(relativePathAndQuery, null));
        assertValidResponse(response);
        return response;
    }

    /**
     * Raw multipart/form-data POST (e.g. {@code /api/archives/buckets/{id}/upload} with a file
     * part + extra form fields). Just authenticates and returns the response unparsed.
     */
    public VmeHttpResponse apiPostMultipart(String relativePathAndQuery, String fileName, String contentType,
                                            byte[] fileBytes, Map<String, String> extraFields) throws Exception {
        ensureFreshToken();
        final VmeHttpResponse response =
                connection.postMultipart(relativePathAndQuery, fileName, contentType, fileBytes, extraFields);
        assertValidResponse(response);
        return response;
    }

    /**
     * Shared by the typed calls: token refresh, GET, status check, then JSON mapping into the
     * requested class.
     */
    private <T> T getJson(String relativePathAndQuery, Class<T> clazz) throws Exception {
        ensureFreshToken();
        final VmeHttpResponse response = connection.get(relativePathAndQuery);
        assertValidResponse(response);
        return JsonUtils.fromJson(response.getContent(), clazz);
    }

    // ==================== Script-deployment helpers ====================

    /**
     * Idempotently ensures an archive bucket exists and returns its id. Looks by name first;
     * if found, returns that id. Otherwise creates one pointing at the supplied (or the first
     * registered) storage server id.
     */
    public long findOrCreateArchiveBucket(String bucketName, Long storageServerId) throws Exception {
        if (bucketName == null) throw new NullPointerException("bucketName");
        // Lookup and creation are separate requests; an existing bucket with the exact name is
        // reused and nothing is posted.
        Long existing = findArchiveBucketIdByName(bucketName);
        if (existing != null) return existing;

        // An explicit storage server id wins; otherwise the first one the manager lists is used.
        Long backendId = storageServerId != null
                ? storageServerId
                : findFirstStorageServerId();
        if (backendId == null) {
            // Status 0 because no HTTP request was made for this failure; the message names the
            // two settings a caller can use.
            throw new HttpException(0, "No storage server registered on appliance and none provided \u2014 either set VME_STORAGE_SERVER_ID, or run with VME_AUTO_CREATE_STORAGE=true to have the test bootstrap a Local one.", null);
        }

        // The bucket references the storage server both as storageServer and storageProvider.
        java.util.Map<String, Object> bucket = new java.util.LinkedHashMap<>();
        bucket.put("name", bucketName);
        bucket.put("description", "Created by Example Vendor for transporter deployment");
        bucket.put("isPublic", Boolean.FALSE);
        bucket.put("visibility", "private");
        bucket.put("storageServer", java.util.Map.of("id", backendId));
        bucket.put("storageProvider", java.util.Map.of("id", backendId));

        // The manager expects the bucket under an "archiveBucket" wrapper, and the created id is
        // read back from the same key.
        String body = JsonUtils.toJson(java.util.Map.of("archiveBucket", bucket));
        VmeHttpResponse r = apiPost("/api/archives/buckets", body);
        Long id = extractIdFromCreateResponse(r.getContent(), "archiveBucket");
        if (id == null) {
            throw new HttpException(r.getStatusCode(), "Archive bucket created but id missing in response", r.getContent());
        }
        return id;
    }

    /**
     * Returns the id of the first storage server registered in the appliance, or null when there
     * are none. Used by {@link #findOrCreateArchiveBucket} when no storage server id is given.
     */
    public Long findFirstStorageServerId() throws Exception {
        // One request of up to 1000 rows; "first" means the first entry in the manager's response
        // order.
        VmeHttpResponse r = apiGet("/api/storage-servers?max=1000");
        java.util.Map<?, ?> root = JsonUtils.fromJson(r.getContent(), java.util.Map.class);
        if (root == null) return null;
        Object list = root.get("storageServers");
        if (list instanceof java.util.List) {
            java.util.List<?> items = (java.util.List<?>) list;
            if (!items.isEmpty()) {
                Object first = items.get(0);
                if (first instanceof java.util.Map) {
                    // toLong accepts both numeric JSON values and numeric strings; anything else
                    // gives null.
                    return toLong(((java.util.Map<?, ?>) first).get("id"));
                }
            }
        }
        return null;
    }

    /**
     * Creates a storage server of the given type whose config points at {@code exportPath},
     * and returns its id.
     */
    public long createLocalStorageServer(String name, String typeCode, String exportPath) throws Exception {
        if (name == null) throw new NullPointerException("name");
        if (typeCode == null) throw new NullPointerException("typeCode");
        if (exportPath == null) throw new NullPointerException("exportPath");
        // The name is sent as the code as well, and the export path is repeated under four config
        // keys.
        java.util.Map<String, Object> server = new java.util.LinkedHashMap<>();
        server.put("name", name);
        server.put("code", name);
        server.put("type", java.util.Map.of("code", typeCode));
        java.util.Map<String, Object> config = new java.util.LinkedHashMap<>();
        config.put("exportPath", exportPath);
        config.put("path", exportPath);
        config.put("localPath", exportPath);
        config.put("rootPath", exportPath);
        server.put("config", config);
        String body = JsonUtils.toJson(java.util.Map.of("storageServer", server));
        VmeHttpResponse r = apiPost("/api/storage-servers", body);
        Long id = extractIdFromCreateResponse(r.getContent(), "storageServer");
        if (id == null) throw new HttpException(r.getStatusCode(), "Storage server created but id missing in response", r.getContent());
        return id;
    }

    /**
     * Lists the storage-server TYPE catalog ({@code GET /api/storage-server-types}).
     * Raw body — each type carries a {@code code} the POST above needs.
     */
    public VmeHttpResponse listStorageServerTypes() throws Exception {
        return apiGet("/api/storage-server-types?max=1000");
    }

    /**
     * Picks the code for a local / file-share storage server from the live type catalog
     * (priority: local-storage > local > internal > file-share > filesystem).
     * Returns null when no such type is registered.
     */
    public String discoverLocalStorageTypeCode() throws Exception {
        VmeHttpResponse r = listStorageServerTypes();
        java.util.Map<?, ?> root = JsonUtils.fromJson(r.getContent(), java.util.Map.class);
        if (root == null) return null;
        Object list = root.get("storageServerTypes");
        if (!(list instanceof java.util.List)) return null;
        String[] preference = {"local-storage", "local", "internal", "file-share", "filesystem"};
        // The preference loop is the outer one, so priority decides over catalog order. For
        // example, a catalog listing "file-share" before "local" yields "local".
        for (String wanted : preference) {
            for (Object item : (java.util.List<?>) list) {
                if (!(item instanceof java.util.Map)) continue;
                // A missing code becomes the text "null", which contains none of the preferences.
                // The match is a substring test on the lower-cased code, but the original code is
                // returned.
                String code = String.valueOf(((java.util.Map<?, ?>) item).get("code"));
                if (code != null && code.toLowerCase(Locale.ROOT).contains(wanted)) {
                    return code;
                }
            }
        }
        return null;
    }

    /**
     * Looks up an archive bucket id by name; returns null if no match.
     */
    public Long findArchiveBucketIdByName(String bucketName) throws Exception {
        // Only the first 1000 buckets are searched; the match is exact and case-sensitive, and the
        // first hit wins.
        VmeHttpResponse r = apiGet("/api/archives/buckets?max=1000");
        java.util.Map<?, ?> root = JsonUtils.fromJson(r.getContent(), java.util.Map.class);
        if (root == null) return null;
        Object list = root.get("archiveBuckets");
        if (list instanceof java.util.List) {
            for (Object item : (java.util.List<?>) list) {
                if (item instanceof java.util.Map) {
                    java.util.Map<?, ?> m = (java.util.Map<?, ?>) item;
                    if (bucketName.equals(String.valueOf(m.get("name")))) return toLong(m.get("id"));
                }
            }
        }
        return null;
    }

    /**
     * Uploads a single file into the bucket. {@code filePath} is optional; pass "" or null to skip.
     */
    public VmeHttpResponse uploadArchiveFile(long bucketId, String fileName, String filePath,
                                             byte[] fileBytes) throws Exception {
        String url = String.format("/api/archives/buckets/%s/upload", Long.toString(bucketId));
        java.util.Map<String, String> fields = new java.util.LinkedHashMap<>();
        // filePath is sent only when non-empty; the file part is always labelled application/x-sh.
        if (filePath != null && !filePath.isEmpty()) fields.put("filePath", filePath);
        return apiPostMultipart(url, fileName, "application/x-sh", fileBytes, fields);
    }

    /**
     * Lists the files in a bucket (raw body).
     */
    public VmeHttpResponse listArchiveFiles(long bucketId) throws Exception {
        return apiGet(String.format("/api/archives/buckets/%s/list-files", Long.toString(bucketId)));
    }

    /**
     * Deletes a single file from the bucket.
     */
    public VmeHttpResponse deleteArchiveFile(long bucketId, String fileName) throws Exception {
        return apiDelete(String.format(
                "/api/archives/buckets/%s/file/%s", Long.toString(bucketId), urlEncode(fileName).replace("+", "%20")));
    }

    /**
     * Creates a SCRIPT task that runs a bash script from an archive file, with optional
     * arguments, and returns the task id.
     */
    public long createDeployScriptTask(String taskName, String archiveFile, String scriptArgs) throws Exception {
        // The script is referenced by archive file path rather than sent inline; arguments are
        // added only when non-empty, and the task name doubles as its code.
        java.util.Map<String, Object> taskOptions = new java.util.LinkedHashMap<>();
        taskOptions.put("scriptSource", "archive");
        taskOptions.put("archiveFile", archiveFile);
        taskOptions.put("scriptShell", "bash");
        if (scriptArgs != null && !scriptArgs.isEmpty()) taskOptions.put("scriptArguments", scriptArgs);
        java.util.Map<String, Object> task = new java.util.LinkedHashMap<>();
        task.put("name", taskName);
        task.put("code", taskName);
        task.put("taskType", java.util.Map.of("code", "script"));
        task.put("executeTarget", "resource");
        task.put("resultType", "value");
        task.put("taskOptions", taskOptions);
        String body = JsonUtils.toJson(java.util.Map.of("task", task));
        VmeHttpResponse r = apiPost("/api/tasks", body);
        Long id = extractIdFromCreateResponse(r.getContent(), "task");
        if (id == null) throw new HttpException(r.getStatusCode(), "Task created but id missing in response", r.getContent());
        return id;
    }

    /**
     * Creates a SCRIPT task whose bash script travels INLINE in the task body
     * ({@code scriptSource=local}), so no archive/storage backend is needed, and returns the
     * task id. The script is sent under {@code script}, {@code scriptSource} and
     * {@code scriptShell}, again under dotted {@code script.*} keys, and as a local
     * {@code file} object.
     */
    public long createInlineScriptTask(String taskName, String scriptBody) throws Exception {
        // Unlike the archive variant, a null script is rejected up front because it is the whole
        // payload.
        if (scriptBody == null) throw new NullPointerException("scriptBody");
        java.util.Map<String, Object> taskOptions = new java.util.LinkedHashMap<>();
        taskOptions.put("script", scriptBody);
        taskOptions.put("scriptSource", "local");
        taskOptions.put("scriptShell", "bash");
        // Same values again under dotted script.* keys.
        taskOptions.put("script.script", scriptBody);
        taskOptions.put("script.scriptSource", "local");
        taskOptions.put("script.scriptShell", "bash");
        taskOptions.put("script.sudo", "off");
        // The script content also as a local `file` object.
        java.util.Map<String, Object> file = new java.util.LinkedHashMap<>();
        file.put("sourceType", "local");
        file.put("source", "local");
        file.put("content", scriptBody);
        file.put("contentType", "text/plain");
        file.put("contentPath", "");
        file.put("contentRef", "");
        file.put("repository", null);
        java.util.Map<String, Object> task = new java.util.LinkedHashMap<>();
        task.put("name", taskName);
        task.put("code", taskName);
        task.put("taskType", java.util.Map.of("code", "script"));
        task.put("executeTarget", "resource");
        task.put("resultType", "value");
        task.put("taskOptions", taskOptions);
        task.put("file", file);
        String body = JsonUtils.toJson(java.util.Map.of("task", task));
        VmeHttpResponse r = apiPost("/api/tasks", body);
        Long id = extractIdFromCreateResponse(r.getContent(), "task");
        if (id == null) {
            throw new HttpException(r.getStatusCode(), "Inline-script task created but id missing in response", r.getContent());
        }
        return id;
    }

    /**
     * Executes a task against a single server and returns the job-execution id from the response.
     * The server target is sent in the query and in several body shapes at once.
     */
    public long executeTaskOnServer(long taskId, long serverId) throws Exception {
        // The target server appears both in the query and in the body. Only the jobExecution id of
        // the response is returned; a response without one is turned into an HttpException
        // carrying the body.
        String url = String.format("/api/tasks/%s/execute", Long.toString(taskId))
                + "?targetType=server&serverId=" + serverId;
        java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("targetType", "server");
        body.put("servers", java.util.List.of(serverId));
        body.put("serverIds", java.util.List.of(serverId));
        body.put("serverId", serverId);
        java.util.Map<String, Object> job = new java.util.LinkedHashMap<>();
        job.put("targetType", "server");
        job.put("servers", java.util.List.of(serverId));
        job.put("serverIds", java.util.List.of(serverId));
        body.put("job", job);
        body.put("execute", job);
        VmeHttpResponse r = apiPost(url, JsonUtils.toJson(body));
        Long jobExecutionId = extractJobExecutionId(r.getContent());
        if (jobExecutionId == null) {
            throw new HttpException(r.getStatusCode(), "Task executed but jobExecution.id missing in response", r.getContent());
        }
        return jobExecutionId;
    }

    /**
     * GET /api/job-executions/{id}. Status string lives in the response.
     */
    public VmeHttpResponse getJobExecution(long jobExecutionId) throws Exception {
        // The raw body is what parseTaskExecution reads.
        return apiGet(String.format("/api/job-executions/%s", Long.toString(jobExecutionId)));
    }

    /**
     * GET /api/processes/{id}. Holds the script's output / error.
     */
    public VmeHttpResponse getProcess(long processId) throws Exception {
        return apiGet(String.format("/api/processes/%s", Long.toString(processId)));
    }

    /**
     * Best-effort failure detail for an instance: the text of the newest of its recent
     * processes that carries any, flattened from its events, error and message (capped at
     * 900 characters). Returns null when nothing is found; never throws.
     */
    public String getInstanceFailureDetail(long instanceId) {
        try {
            // Asks for the five newest processes of the instance by id descending; the first one
            // with any text supplies the detail.
            VmeHttpResponse r = apiGet("/api/processes?instanceId=" + instanceId
                    + "&max=5&sort=id&direction=desc");
            java.util.Map<?, ?> root = JsonUtils.fromJson(r.getContent(), java.util.Map.class);
            if (root == null) {
                return null;
            }
            Object processes = root.get("processes");
            if (processes instanceof java.util.List) {
                for (Object p : (java.util.List<?>) processes) {
                    if (!(p instanceof java.util.Map)) {
                        continue;
                    }
                    String detail = processFailureText((java.util.Map<?, ?>) p);
                    if (detail != null) {
                        return detail;
                    }
                }
            }
        } catch (Exception ignore) {
            // diagnosis only: a fetch fault yields no detail
        }
        return null;
    }

    /**
     * Collects error then output of each event, followed by the process's own error and message,
     * one per line. Text over 900 characters is cut to 900 and "..." is appended.
     */
    private static String processFailureText(java.util.Map<?, ?> process) {
        StringBuilder sb = new StringBuilder();
        Object events = process.get("events");
        if (events instanceof java.util.List) {
            for (Object e : (java.util.List<?>) events) {
                if (e instanceof java.util.Map) {
                    appendIfNotEmpty(sb, asString(((java.util.Map<?, ?>) e).get("error")));
                    appendIfNotEmpty(sb, asString(((java.util.Map<?, ?>) e).get("output")));
                }
            }
        }
        appendIfNotEmpty(sb, asString(process.get("error")));
        appendIfNotEmpty(sb, asString(process.get("message")));
        String text = sb.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        return text.length() > 900 ? text.substring(0, 900) + "..." : text;
    }

    /**
     * Script-task outcome in one call: reads the job execution and, once its state is
     * terminal, the linked process for output/error/message/events.
     */
    public VmeTaskExecutionResult getTaskExecution(long jobExecutionId) throws Exception {
        // Reads the job execution first; the process is fetched only when the derived state is
        // terminal and a process id was found, so a running task costs one request.
        VmeTaskExecutionResult result = parseTaskExecution(getJobExecution(jobExecutionId).getContent());
        if (result.getState() != null && result.getState().isTerminal() && result.getProcessId() != null) {
            applyProcessOutput(result, getProcess(result.getProcessId()).getContent());
        }
        return result;
    }

    /**
     * Parses a job-execution response body into a task execution result.
     */
    VmeTaskExecutionResult parseTaskExecution(String json) {
        // When the body is unparsable or has no jobExecution object, the result is returned blank
        // and no state is derived.
        VmeTaskExecutionResult result = new VmeTaskExecutionResult();
        java.util.Map<?, ?> root = JsonUtils.fromJson(json, java.util.Map.class);
        if (root == null) return result;
        Object exec = root.get("jobExecution");
        if (!(exec instanceof java.util.Map)) return result;
        java.util.Map<?, ?> m = (java.util.Map<?, ?>) exec;
        result.setJobStatus(asString(m.get("status")));
        Object process = m.get("process");
        if (process instanceof java.util.Map) {
            java.util.Map<?, ?> p = (java.util.Map<?, ?>) process;
            result.setProcessId(toLong(p.get("id")));
            result.setProcessStatus(asString(p.get("status")));
            result.setOutput(asString(p.get("output")));
            result.setError(asString(p.get("error")));
            result.setMessage(asString(p.get("message")));
        }
        // The state is derived from both status strings, since either the job or its process may
        // carry the outcome.
        result.setState(deriveTaskState(result.getJobStatus(), result.getProcessStatus()));
        return result;
    }

    /**
     * Mines per-event output/error ({@code events[].output/.error}) from a process body;
     * flat top-level fields fill whatever is still blank.
     */
    void applyProcessOutput(VmeTaskExecutionResult result, String json) {
        java.util.Map<?, ?> root = JsonUtils.fromJson(json, java.util.Map.class);
        if (root == null) return;
        // Accepts a body wrapped under "process" or a bare process object.
        java.util.Map<?, ?> p = (root.get("process") instanceof java.util.Map)
                ? (java.util.Map<?, ?>) root.get("process") : root;
        Object events = p.get("events");
        if (events instanceof java.util.List) {
            StringBuilder out = new StringBuilder();
            StringBuilder err = new StringBuilder();
            for (Object e : (java.util.List<?>) events) {
                if (!(e instanceof java.util.Map)) continue;
                java.util.Map<?, ?> ev = (java.util.Map<?, ?>) e;
                appendIfNotEmpty(out, asString(ev.get("output")));
                appendIfNotEmpty(err, asString(ev.get("error")));
            }
            // Event text, when present, replaces the output and error already copied from the job
            // execution body.
            if (out.length() > 0) result.setOutput(out.toString());
            if (err.length() > 0) result.setError(err.toString());
        }
        // Top-level process fields only fill values that are still null or whitespace, so event
        // text and earlier values take precedence.
        if (isBlank(result.getOutput())) {
            String po = asString(p.get("output"));
            if (!isBlank(po)) result.setOutput(po);
        }
        if (isBlank(result.getError())) {
            String pe = asString(p.get("error"));
            if (!isBlank(pe)) result.setError(pe);
        }
        if (isBlank(result.getMessage())) {
            String pm = asString(p.get("message"));
            if (!isBlank(pm)) result.setMessage(pm);
        }
    }

    /**
     * Skips null and empty parts and separates the rest with newlines, so no leading or doubled
     * blank lines appear.
     */
    private static void appendIfNotEmpty(StringBuilder sb, String s) {
        if (s == null || s.isEmpty()) return;
        if (sb.length() > 0) sb.append('\n');
        sb.append(s);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static VmeTaskExecutionResult.State deriveTaskState(String jobStatus, String processStatus) {
        // Both statuses are compared lower-cased, and null becomes empty.
        String js = jobStatus == null ? "" : jobStatus.toLowerCase(Locale.ROOT);
        String ps = processStatus == null ? "" : processStatus.toLowerCase(Locale.ROOT);
        // Failure is tested first, so it wins over success. For example, job "success" with
        // process "failed" gives FAILED, and job "running" with process "complete" gives SUCCESS.
        if (js.equals("failed") || js.equals("error") || js.equals("denied") || js.equals("cancelled")
                || ps.equals("failed") || ps.equals("error")) return VmeTaskExecutionResult.State.FAILED;
        if (js.equals("success") || ps.equals("complete")) return VmeTaskExecutionResult.State.SUCCESS;
        if (js.equals("running") || js.equals("executing") || ps.equals("running") || ps.equals("executing")) {
            return VmeTaskExecutionResult.State.RUNNING;
        }
        // A missing job status counts as queued, but only when no earlier rule matched the process
        // status; any other unmatched text gives UNKNOWN.
        if (js.equals("queued") || js.equals("new") || js.isEmpty()) return VmeTaskExecutionResult.State.QUEUED;
        return VmeTaskExecutionResult.State.UNKNOWN;
    }

    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * Deletes a task.
     */
    public VmeHttpResponse deleteTask(long taskId) throws Exception {
        return apiDelete(String.format("/api/tasks/%s", Long.toString(taskId)));
    }

    // ==================== Helpers ====================

    private Long extractIdFromCreateResponse(String json, String wrapperKey) {
        // Create responses wrap the new record under a key named after its type; the id is read
        // from inside that wrapper.
        java.util.Map<?, ?> root = JsonUtils.fromJson(json, java.util.Map.class);
        if (root == null) return null;
        Object wrapper = root.get(wrapperKey);
        if (wrapper instanceof java.util.Map) {
            return toLong(((java.util.Map<?, ?>) wrapper).get("id"));
        }
        return null;
    }

    /**
     * The execute response nests the id under "jobExecution"; a missing or non-object wrapper
     * gives null.
     */
    private Long extractJobExecutionId(String json) {
        java.util.Map<?, ?> root = JsonUtils.fromJson(json, java.util.Map.class);
        if (root == null) return null;
        Object exec = root.get("jobExecution");
        if (exec instanceof java.util.Map) {
            return toLong(((java.util.Map<?, ?>) exec).get("id"));
        }
        return null;
    }

    @SuppressWarnings("unused")
    private Long extractProcessId(String json) {
        java.util.Map<?, ?> root = JsonUtils.fromJson(json, java.util.Map.class);
        if (root == null) return null;
        Long topLevel = toLong(root.get("processId"));
        if (topLevel != null) return topLevel;
        Object p = root.get("process");
        if (p instanceof java.util.Map) {
            return toLong(((java.util.Map<?, ?>) p).get("id"));
        }
        return null;
    }

    /**
     * Numbers are truncated to long, and strings are trimmed then parsed. For example " 42 " gives
     * 42, 3.7 gives 3, and "abc" gives null.
     */
    private static Long toLong(Object value) {
        if (value == null) return null;
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    // ---- Auth helpers ---------------------------------------------------------

    private synchronized void ensureFreshToken() throws Exception {
        if (isAccessTokenExpired()) {
            if (refreshToken != null) {
                loginWithRefreshToken();
            } else {
                loginWithPassword();
            }
        }
    }

    private boolean isAccessTokenExpired() {
        // No connection or no stored token counts as expired, which forces a login.
        if (connection == null || connection.getBearerAccessToken() == null) {
            return true;
        }
        if (accessTokenRenewAfter == null) {
            // We don't know when it expires; treat it as valid.
            return false;
        }
        // Expired at or after the renew instant, not just after it.
        return !Instant.now().isBefore(accessTokenRenewAfter);
    }

    /**
     * Used both at construction and as the fallback when no refresh token is available or the
     * refresh token is rejected.
     */
    private void loginWithPassword() throws Exception {
        final String tokenUrl = "/oauth/token?" + buildOAuthQuery("password");
        final String form = buildPasswordFormBody();
        // The token request carries no bearer header; credentials travel as a form body.
        final VmeHttpResponse response = connection.postFormUnauthenticated(tokenUrl, form);
        // invalid_grant means bad credentials; it must not be reported as a reachability failure.
        if (isInvalidGrant(response)) {
            // A 400 with invalid_grant is reported as bad credentials before
            // assertValidLoginResponse could classify it otherwise.
            throw new AuthInvalidException("Bad credentials");
        }
        assertValidLoginResponse(response);
        applyTokenResponse(JsonUtils.fromJson(response.getContent(), OAuthTokenResponse.class));
    }

    /**
     * The manager signals a rejected grant as 400 with "invalid_grant" in the body.
     */
    private boolean isInvalidGrant(VmeHttpResponse response) {
        return response.getStatusCode() == VmeConstants.API_RESPONSE_CODE.BAD_REQUEST.getValue()
                && response.getContent() != null
                && response.getContent().contains("invalid_grant");
    }

    private void loginWithRefreshToken() throws Exception {
        // Guards direct calls; ensureFreshToken already routes a null refresh token to password
        // login.
        if (refreshToken == null) {
            loginWithPassword();
            return;
        }
        final String tokenUrl = "/oauth/token?" + buildOAuthQuery("refresh_token");
        final String form = "refresh_token=" + urlEncode(refreshToken);
        final VmeHttpResponse response = connection.postFormUnauthenticated(tokenUrl, form);
        // A rejected refresh token (invalid_grant) is dropped and the renewal falls back to password
        // login; any other failure surfaces through assertValidLoginResponse.
        if (isInvalidGrant(response)) {
            refreshToken = null;
            loginWithPassword();
            return;
        }
        assertValidLoginResponse(response);
        applyTokenResponse(JsonUtils.fromJson(response.getContent(), OAuthTokenResponse.class));
    }

    /**
     * The new refresh token always replaces the old one, so a response without one makes the next
     * renewal use the password.
     */
    private void applyTokenResponse(OAuthTokenResponse token) throws Exception {
        if (token == null || token.getAccessToken() == null) {
            throw new AuthInvalidException("Token response missing access_token.");
        }
        connection.setBearerAccessToken(token.getAccessToken());
        refreshToken = token.getRefreshToken();

        long validitySeconds = VmeConstants.DEFAULT_TOKEN_VALIDITY_SECONDS;
        if (token.getExpiresIn() != null && token.getExpiresIn() > 0) {
            validitySeconds = token.getExpiresIn();
        }
        // Renewal is brought forward by the skew but never below 30 seconds. For example, with a
        // skew of 60 a 3600-second token renews after 3540 seconds, and a 45-second token after
        // max(30, -15) = 30 seconds.
        long renewSeconds = Math.max(30L, validitySeconds - VmeConstants.TOKEN_REFRESH_SKEW_SECONDS);
        accessTokenRenewAfter = Instant.now().plusSeconds(renewSeconds);
    }

    /**
     * Only the grant type differs between password and refresh-token requests; the client id and
     * scope are fixed.
     */
    private String buildOAuthQuery(String grantType) {
        // e.g. client_id=morph-api&grant_type=password&scope=write
        return "client_id=" + urlEncode("morph-api")
                + "&grant_type=" + urlEncode(grantType)
                + "&scope=" + urlEncode("write");
    }

    private String buildPasswordFormBody() {
        // Both credentials are form-encoded, so characters such as '&' or '=' cannot break the
        // body.
        return "username=" + urlEncode(username) + "&password=" + urlEncode(password);
    }

    private static String urlEncode(String value) {
        // A null value is encoded as an empty string rather than failing.
        return URLEncoder.encode(Objects.toString(value, ""), StandardCharsets.UTF_8);
    }

    /**
     * max is always present, so the result always starts with "?". For example, (50, 100, 7) gives
     * "?max=50&offset=100&zoneId=7", and (null, null, null) gives "?max=" followed by
     * DEFAULT_LIST_MAX.
     */
    String buildListQuery(Integer max, Long offset, Long zoneId) {
        final Map<String, String> map = new LinkedHashMap<>();

        final int useMax = (max != null) ? max : VmeConstants.DEFAULT_LIST_MAX;
        map.put("max", Integer.toString(useMax));

        if (offset != null) {
            map.put("offset", Long.toString(offset));
        }
        if (zoneId != null) {
            map.put("zoneId", Long.toString(zoneId));
        }

        if (map.isEmpty()) {
            return "";
        }

        return "?" + map.entrySet().stream()
                .map(e -> e.getKey() + "=" + urlEncode(e.getValue()))
                .collect(Collectors.joining("&"));
    }

    /**
     * Checks run in a fixed order: 401, 403, timeout, wrong-host statuses, 400 "not found" bodies,
     * then any status outside 200 to 204. Because 404 is claimed by the wrong-host branch, it
     * never becomes a VmeNotFoundException.
     */
    private void assertValidResponse(VmeHttpResponse response) throws Exception {
        final String reason = response.getReason();
        if (response.getStatusCode() == VmeConstants.API_RESPONSE_CODE.UNAUTHORIZED.getValue()) {
            throw new AuthInvalidException(reason);
        } else if (response.getStatusCode() == VmeConstants.API_RESPONSE_CODE.FORBIDDEN.getValue()) {
            throw new AccessForbiddenException(reason);
        } else if (response.getStatusCode() == VmeConstants.API_RESPONSE_CODE.CONNECTION_TIME_OUT.getValue()
                && (reason != null && reason.contains(VmeConstants.API_RESPONSE_CODE.CONNECTION_TIME_OUT.getKey()))) {
            throw new VmeConnectionTimeoutException(response.getReason());
        } else if ((response.getStatusCode() == VmeConstants.API_RESPONSE_CODE.INTERNAL_SERVER_ERROR.getValue()
                && (response.getContent() == null || response.getContent().isEmpty()))
                || response.getStatusCode() == VmeConstants.API_RESPONSE_CODE.METHOD_NOT_ALLOWED.getValue()
                || response.getStatusCode() == VmeConstants.API_RESPONSE_CODE.NOT_FOUND.getValue()) {
            // An empty-bodied 500, a 405 or a 404 is read as the host not being a manager API.
            throw new InvalidTargetHostException();
        } else if (isNotFoundResponse(response)) {
            // The manager reports some missing records as 400 with "no such" or "does not exist"
            // in the body.
            throw new VmeNotFoundException(reason);
        } else if (isErrorCode(response.getStatusCode())) {
            throw new HttpException(response.getStatusCode(), reason, response.getContent());
        }
    }

    /**
     * At login, an answer that {@link #assertValidResponse} would treat as a wrong host is
     * reported as an unavailable manager instead.
     */
    private void assertValidLoginResponse(VmeHttpResponse response) throws Exception {
        // Only the wrong-host case is translated; auth, forbidden, timeout and other HTTP errors
        // propagate unchanged.
        try {
            assertValidResponse(response);
        } catch (InvalidTargetHostException ex) {
            throw new VmeManagerUnavailableException(
                    response.getStatusCode(), response.getReason(), response.getContent());
        }
    }

    boolean isNotFoundResponse(VmeHttpResponse response) {
        // The body is lower-cased before matching, so "No Such" and "does not exist" match in any
        // case.
        return response.getStatusCode() == VmeConstants.API_RESPONSE_CODE.BAD_REQUEST.getValue()
                && response.getContent() != null
                && (response.getContent().toLowerCase().contains("no such")
                || response.getContent().toLowerCase().contains("does not exist"));
    }

    public boolean isErrorCode(int httpStatusCode) {
        // Only statuses 200 to 204 count as success; for example 206, any 3xx and 1xx statuses are
        // errors.
        return httpStatusCode < 200 || httpStatusCode > 204;
    }

}
