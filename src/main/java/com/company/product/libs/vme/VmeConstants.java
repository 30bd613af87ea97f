package com.company.product.libs.vme;

/**
 * Paths that contain %s must be resolved with String.format before use; the other paths are used
 * as they stand.
 */
public final class VmeConstants {
	private VmeConstants(){}

	public static final String PATH_OAUTH_TOKEN = "/oauth/token";

	/**
	 * Verifies connection.
	 */
	public static final String PATH_API_PING = "/api/ping";

	/**
	 * Used to verify credentials; /oauth/token does not fail on incorrect access token. 
	 * If token is invalid then all requests using that token return 401. Further, if no authentication is done
	 * then API endpoints return the not-authenticated response as a value of {@code 200} for 'success' attribute.
	 */
	public static final String PATH_API_WHOAMI = "/api/whoami";

	public static final String PATH_API_APPLIANCE_SETTINGS = "/api/appliance-settings";

	public static final String PATH_API_LICENSE = "/api/license";

	public static final String PATH_API_GROUPS = "/api/groups";

	public static final String PATH_API_ZONES = "/api/zones";

	/**
	 * To list only global type clusters path should have filter <code>type=discovery-cluster</code>.
	 * When <code>scope=true</code>, this returns the global clusters in which the resource-pool belongs to the specified zone.
	 */
	public static final String PATH_API_CLUSTERS = "/api/clusters";

	public static final String PATH_API_SERVERS = "/api/servers";

	public static final String PATH_API_INSTANCES = "/api/instances";

	/**
	 * To get network-id of network adapters in
	 * {@link #PATH_API_INSTANCES instance} provisioning settings
	 * specification.
	 */
	public static final String PATH_API_NETWORKS = "/api/networks";

	/**
	 * The single %s fills the zone segment, so String.format(PATH_API_ZONE_DATA_STORES, 7) gives
	 * "/api/zones/7/data-stores".
	 */
	public static final String PATH_API_ZONE_DATA_STORES = "/api/zones/%s/data-stores";

	public static final String PATH_API_DATA_STORES = "/api/data-stores";

	public static final String PATH_API_ZONE_RESOURCE_POOLS = "/api/zones/%s/resource-pools";

	public static final String PATH_API_OPTIONS_ZONE_POOLS = "/api/options/zonePools";

	public static final String PATH_API_OPTIONS_PLACEMENT_STRATEGIES = "/api/options/placementStrategies";

	public static final String PATH_API_STORAGE_SERVERS = "/api/storage-servers";

	/**
	 * Path for getting all of the storage-server-types. Can also use <code>available=true</code> query string which will work if you authenticate as a tenant.
	 */
	public static final String PATH_API_STORAGE_SERVER_TYPES = "/api/storage-server-types";

	/**
	 * Object bucket path.
	 * <p>
	 * It seems this path can only be used to retrieve all object buckets and create an object bucket. Cannot fetch for specific object record.
	 * </p>
	 */
	public static final String PATH_API_ARCHIVE_BUCKETS = "/api/archives/buckets"; // get fetches all and post is to create

	/**
	 * For uploading a file.
	 */
	public static final String PATH_API_ARCHIVE_BUCKET_UPLOAD = PATH_API_ARCHIVE_BUCKETS + "/%s/upload";

	/**
	 * Built on PATH_API_ARCHIVE_BUCKETS, so its single %s fills the segment right after
	 * "/api/archives/buckets/".
	 */
	public static final String PATH_API_ARCHIVE_BUCKET_LIST_FILES = PATH_API_ARCHIVE_BUCKETS + "/%s/list-files";

	/**
	 * Path to download a file.
	 */
	public static final String PATH_API_ARCHIVE_BUCKET_FILE = PATH_API_ARCHIVE_BUCKETS + "/%s/file/%s";

	/**
	 * Automation tasks path.
	 */
	public static final String PATH_API_TASKS = "/api/tasks";

	/**
	 * Path to get task data by task ID. This is a parameterized path which should be resolved by using {@link String#format(String, Object...)} utility.
	 */
	public static final String PATH_API_TASK_BY_ID = PATH_API_TASKS + "/%s";

	/**
	 * Path to execute a task. This is a parameterized path which should be resolved by using {@link String#format(String, Object...)} utility.
	 */
	public static final String PATH_API_TASK_EXECUTE = PATH_API_TASK_BY_ID + "/execute";

	/**
	 * Path to get an execution history record by history ID. This is a parameterized path which should be resolved by using {@link String#format(String, Object...)} utility.
	 */
	public static final String PATH_API_PROCESS_BY_ID = "/api/processes/%s";

	/**
	 * Path to get execution history records. This is a NON-parameterized path.
	 */
	public static final String PATH_API_PROCESSES = "/api/processes";

	public static final String PATH_API_SERVICE_PLANS = "/api/service-plans";

	/**
	 * Get available admin instance types
	 * 
	 * @see #PATH_API_PROVISION_TYPES
	 */
	public static final String PATH_API_INSTANCE_TYPES = "/api/instance-types";

	/**
	 * Get available provisioning types
	 * 
	 * @see #PATH_API_INSTANCE_TYPES
	 */
	public static final String PATH_API_PROVISION_TYPES = "/api/provision-types";

	/**
	 * Get <code>jobExecution</code> Data Structure
	 */
	public static final String PATH_API_JOB_EXECUTION_BY_ID = "/api/job-executions/%s";

	public static final String REF_TYPE_CLUSTER = "ComputeServerGroup";

	public static final String REF_TYPE_HOST = "ComputeServer";

	public static final String DEFAULT_OAUTH_CLIENT_ID = "morph-api";

	public static final String OAUTH_GRANT_PASSWORD = "password";

	public static final String OAUTH_GRANT_REFRESH = "refresh_token";

	public static final String OAUTH_SCOPE_WRITE = "write";

	public static final int DEFAULT_HTTPS_PORT = 443;

	/**
	 * This is four pages of LIST_PAGE_MAX, since 1000 / 250 = 4.
	 */
	public static final int DEFAULT_LIST_MAX = 1000;

	/**
	 * Page size used for a single list request when paging with
	 * {@code max=LIST_PAGE_MAX} plus {@code offset}.
	 */
	public static final int LIST_PAGE_MAX = 250;

	/**
	 * Default number of pages fetched concurrently during a paged list scan.
	 */
	public static final int LIST_SCAN_PARALLELISM_DEFAULT = 3;

	public static final String JSON_CONTENT_TYPE = "application/json";

	public static final String FORM_URLENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded";

	/**
	 * The trailing space is part of the prefix, so the token is appended directly, as in "Bearer "
	 * + token.
	 */
	public static final String AUTH_HEADER_BEARER_PREFIX = "Bearer ";

	/**
	 * The value is in milliseconds: 15 * 60 * 1000 = 900000 ms, which is 15 minutes.
	 */
	public static final int CONNECTION_READ_TIMEOUT = 15 * 60 * 1000;

	/**
	 * The value is in milliseconds: 2 * 60 * 1000 = 120000 ms, which is 2 minutes.
	 */
	public static final int CONNECTION_CONNECT_TIMEOUT = 2 * 60 * 1000;

	/**
	 * This value is in seconds, unlike the millisecond timeouts above.
	 */
	public static final int TOKEN_REFRESH_SKEW_SECONDS = 60;

	/**
	 * Fallback lifetime assumed for a freshly issued bearer token when the manager's
	 * response carries no {@code expires_in}.
	 */
	public static final int DEFAULT_TOKEN_VALIDITY_SECONDS = 7200;

	/**
	 * Codes are not unique: 500 is used by both INTERNAL_SERVER_ERROR and NOT_EXIST, and 596 by
	 * both BROKEN_PIPE and CONNECTION_TIME_OUT. A lookup by value alone cannot tell these apart;
	 * key holds the reason text.
	 */
	public static enum API_RESPONSE_CODE {
		OK(200, "Ok"), NO_CONTENT(204, "No Content"), BAD_REQUEST(400, "Bad Request"), UNAUTHORIZED(401, "Unauthorized"), FORBIDDEN(403, "Forbidden"), //
		NOT_FOUND(404, "Not Found"), METHOD_NOT_ALLOWED(405, "Method Not Allowed"), INTERNAL_SERVER_ERROR(500, "Internal Server Error"), //
		NOT_EXIST(500, "does not exist"), SERVER_OVERLOAD(503, "Server Overload"), GATEWAY_TIMEOUT(504, "Gateway Timeout"), BROKEN_PIPE(596, "Broken pipe"), //
		CONNECTION_TIME_OUT(596, "Connection timed out"), TOO_MANY_REDIRECTIONS(599, "Too many redirections");
		private final String key;
		private final Integer value;

		/**
		 * Arguments come as code then reason, so value receives the number and key receives the
		 * reason text.
		 */
		private API_RESPONSE_CODE(Integer respCode, String respReason) {
			this.key = respReason;
			this.value = respCode;
		}

		public String getKey() {
			return this.key;
		}

		public Integer getValue() {
			return this.value;
		}
	}
}
