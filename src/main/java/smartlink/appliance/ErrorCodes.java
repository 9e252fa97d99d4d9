/*
 * Holds constants only, with no behaviour. Every field is a compile-time constant, so javac copies
 * its value into each class that reads it, and a changed value reaches those classes only when
 * they are recompiled. Most names are set from a base field in their group: changing the base
 * moves all of them, while giving one its own literal splits it off. Ints are compared with HTTP
 * statuses, and Strings are compared with equals against keys, reply errorCodes or exception text.
 */
package smartlink.appliance;

/**
 * Error values shared by the API clients, their tasks and the screens that report failures.
 * Three kinds live here: HTTP statuses (ints), keys passed as the third argument of a callback's
 * onError3 (Strings; the server's own errorCode strings among them), and markers looked for in
 * an IOException's message. Many names stand for the same thing and share its value.
 */
public final class ErrorCodes {

    /**
     * Private, so the class is never instantiated and every member is read statically.
     */
    private ErrorCodes() {
    }

    // ---- HTTP statuses ----------------------------------------------------------------------

    /** 401: the session is missing or expired; RequestDispatcher logs in again once. */
    public static final int LOGIN_REQUIRED = 401;
    /**
     * These hold 401 as well. Because equal constants collide, a switch can use only one of
     * LOGIN_REQUIRED and its aliases as a case label; a second one is a duplicate-label compile
     * error.
     */
    public static final int AUTH_ERROR_CODE = LOGIN_REQUIRED;
    public static final int AUTH_ERROR_STATUS = LOGIN_REQUIRED;
    public static final int ERROR_AUTH_CODE = LOGIN_REQUIRED;
    public static final int HTTP_UNAUTHORIZED = LOGIN_REQUIRED;
    public static final int STATUS_UNAUTHORIZED = LOGIN_REQUIRED;
    public static final int UNAUTHORIZED_CODE = LOGIN_REQUIRED;
    public static final int UNAUTHORIZED_STATUS = LOGIN_REQUIRED;
    /**
     * SPECIAL_CODE, SPECIAL_STATUS and authRequiredState are also 401, so a check against any of
     * them is simply a 401 check.
     */
    public static final int SPECIAL_CODE = LOGIN_REQUIRED;
    public static final int SPECIAL_STATUS = LOGIN_REQUIRED;
    public static final int authRequiredState = LOGIN_REQUIRED;

    /** 400: the request or the appliance data it carries is invalid. */
    public static final int STATUS_INVALID = 400;
    /**
     * STATUS_BAD_REQUEST is the same 400, so either name works in a status comparison.
     */
    public static final int STATUS_BAD_REQUEST = STATUS_INVALID;

    /** 403: the server refuses the request; the body's errorCode says why. */
    public static final int STATUS_REFUSED = 403;
    /**
     * RETRY_CODE, STATUS_FORBIDDEN, STATUS_REJECTED and pairingRejectState all hold 403. A test on
     * any of them is true for every refusal, whatever errorCode the body carries.
     */
    public static final int RETRY_CODE = STATUS_REFUSED;
    public static final int STATUS_FORBIDDEN = STATUS_REFUSED;
    public static final int STATUS_REJECTED = STATUS_REFUSED;
    public static final int pairingRejectState = STATUS_REFUSED;

    /** 404: the file or entry does not exist (a firmware stage may skip it). */
    public static final int FILE_NOT_FOUND_RESPONSE = 404;
    /**
     * ERROR_CODE_OTHER, SKIPPABLE_ERROR and RESULT_ACCEPTED all equal 404, so a comparison with
     * RESULT_ACCEPTED is true exactly when the status is 404.
     */
    public static final int ERROR_CODE_OTHER = FILE_NOT_FOUND_RESPONSE;
    public static final int SKIPPABLE_ERROR = FILE_NOT_FOUND_RESPONSE;
    public static final int RESULT_ACCEPTED = FILE_NOT_FOUND_RESPONSE;

    /** 408: the pairing did not finish in time. */
    public static final int pairingTimeoutState = 408;

    /** 409: the entry conflicts with what the server holds (timers, limits, pairing state). */
    public static final int HTTP_CONFLICT = 409;
    /**
     * Ten names share 409, so a status check alone can't tell a timer, limit, pairing or
     * registration conflict apart; the body's errorCode string has to be read for that.
     */
    public static final int CONFLICT = HTTP_CONFLICT;
    public static final int STATUS_CONFLICT = HTTP_CONFLICT;
    public static final int UPDATE_REJECTED = HTTP_CONFLICT;
    public static final int TIMER_UPDATE_ERROR_STATUS = HTTP_CONFLICT;
    public static final int STATUS_DENIED = HTTP_CONFLICT;
    public static final int STATUS_PAIRING_ERROR = HTTP_CONFLICT;
    public static final int REGISTRATION_ERROR_STATUS = HTTP_CONFLICT;
    public static final int CODE_COOPERATION_LIMIT = HTTP_CONFLICT;
    public static final int ERROR_COOPERATION = HTTP_CONFLICT;

    /** 200 from setting/tempBoxInfo: the box was already registered, which also completes. */
    public static final int TEMP_BOX_CODE = 200;

    /** Statuses kept as text; screens parse them with Integer.parseInt. */
    public static final String CODE_AUTH = "401";
    /**
     * Integer.parseInt(CODE_AUTH) gives 401, equal to LOGIN_REQUIRED, so parsed text can be
     * compared with the int constants. The other four texts have no int twin in this class.
     */
    public static final String CODE_SERVICE_ENDED = "410";
    public static final String CODE_SERVICE_SUSPENDED = "423";
    public static final String CODE_SERVER = "500";
    public static final String CODE_MAINTENANCE = "503";

    // ---- Unauthorized: the callback key, which is also the text an HttpURLConnection puts in
    // the IOException it throws for a 401 without a challenge ------------------------------------

    public static final String UNAUTHORIZED_MESSAGE = "authentication challenges";
    /**
     * Editing the one literal above changes both the callback key and the text searched for in
     * exceptions. Every name down to errorCodeI follows it, so a string switch can list only one
     * of them.
     */
    public static final String UNAUTHORIZED_MARKER = UNAUTHORIZED_MESSAGE;
    public static final String UNAUTHORIZED_TEXT = UNAUTHORIZED_MESSAGE;
    public static final String UNAUTHORIZED_TYPE = UNAUTHORIZED_MESSAGE;
    public static final String UNAUTHORIZED = UNAUTHORIZED_MESSAGE;
    public static final String AUTH_ERROR = UNAUTHORIZED_MESSAGE;
    public static final String AUTH_ERROR_MESSAGE = UNAUTHORIZED_MESSAGE;
    public static final String AUTH_ERROR_TEST = UNAUTHORIZED_MESSAGE;
    public static final String AUTH_ERROR_TEXT = UNAUTHORIZED_MESSAGE;
    public static final String AUTH_FAILURE_MARKER = UNAUTHORIZED_MESSAGE;
    public static final String AUTH_FAILURE_MESSAGE = UNAUTHORIZED_MESSAGE;
    public static final String ERROR_AUTH_MESSAGE = UNAUTHORIZED_MESSAGE;
    public static final String ERROR_UNAUTHORIZED = UNAUTHORIZED_MESSAGE;
    public static final String LOGIN_UNAUTHORIZED = UNAUTHORIZED_MESSAGE;
    public static final String LOGIN_MESSAGE = UNAUTHORIZED_MESSAGE;
    public static final String SPECIAL_MESSAGE = UNAUTHORIZED_MESSAGE;
    public static final String authErrorMessage = UNAUTHORIZED_MESSAGE;
    public static final String tokenErrorMarker = UNAUTHORIZED_MESSAGE;
    /**
     * The session names carry the same value too, so no equals test can tell a session failure
     * from any other unauthorized key.
     */
    public static final String SESSION_ERROR = UNAUTHORIZED_MESSAGE;
    public static final String SESSION_EXPIRED = UNAUTHORIZED_MESSAGE;
    public static final String ERROR_SESSION = UNAUTHORIZED_MESSAGE;
    public static final String ERROR_SESSION_EXPIRED = UNAUTHORIZED_MESSAGE;
    public static final String TYPE_SESSION_EXPIRED = UNAUTHORIZED_MESSAGE;
    public static final String sessionExpired = UNAUTHORIZED_MESSAGE;
    /**
     * errorCodeI is one more name for the unauthorized text; it has no value of its own.
     */
    public static final String errorCodeI = UNAUTHORIZED_MESSAGE;

    // ---- Callback keys for failures on this side (status -1) --------------------------------

    /** The connection failed or broke (IOException). */
    public static final String NETWORK_ERROR = "network_error";
    /**
     * Every name through errorCodeF yields "network_error", including CODE_ADAPTER_COMMUNICATION
     * and SERVER_COMMUNICATION_ERROR. As compile-time constants they are the same interned String,
     * but text built at run time still needs equals.
     */
    public static final String NETWORK = NETWORK_ERROR;
    public static final String NETWORK_ERROR_MESSAGE = NETWORK_ERROR;
    public static final String NETWORK_UNAVAILABLE = NETWORK_ERROR;
    public static final String ERROR_NETWORK = NETWORK_ERROR;
    public static final String CONNECTION_ERROR = NETWORK_ERROR;
    public static final String CONNECTION_FAILED = NETWORK_ERROR;
    public static final String COMMUNICATION_ERROR = NETWORK_ERROR;
    public static final String SERVER_COMMUNICATION_ERROR = NETWORK_ERROR;
    public static final String CODE_ADAPTER_COMMUNICATION = NETWORK_ERROR;
    public static final String IO_ERROR = NETWORK_ERROR;
    public static final String IO_ERROR_MESSAGE = NETWORK_ERROR;
    public static final String TYPE_NO_CONNECTION = NETWORK_ERROR;
    public static final String DETAIL_CONNECTION = NETWORK_ERROR;
    public static final String connectionError = NETWORK_ERROR;
    public static final String ioError = NETWORK_ERROR;
    public static final String networkErrorMessage = NETWORK_ERROR;
    public static final String errorCodeF = NETWORK_ERROR;

    /** The server did not answer in time (SocketTimeoutException). */
    public static final String TIMEOUT = "timeout";
    public static final String TIMEOUT_ERROR = TIMEOUT;
    public static final String TIMEOUT_MESSAGE = TIMEOUT;
    public static final String ERROR_TIMEOUT = TIMEOUT;
    public static final String NETWORK_TIMEOUT = TIMEOUT;
    public static final String TYPE_TIMEOUT = TIMEOUT;
    public static final String CODE_TIMEOUT = TIMEOUT;
    /**
     * SERVER_ERROR, ERROR_SERVER, SERVER_BUSY, serverError and httpErrorMessage hold the timeout
     * key, so a test on any of them matches a SocketTimeoutException report and no other value in
     * this class.
     */
    public static final String SERVER_ERROR = TIMEOUT;
    public static final String ERROR_SERVER = TIMEOUT;
    public static final String SERVER_BUSY = TIMEOUT;
    public static final String serverError = TIMEOUT;
    public static final String httpErrorMessage = TIMEOUT;
    /**
     * errorCodeG is one more name for "timeout".
     */
    public static final String errorCodeG = TIMEOUT;

    /** Any other failure: an unexpected status, or a request that could not be built. */
    public static final String GENERIC_ERROR = "general_error";
    /**
     * The literal is "general_error"; the GENERIC_ names and the GENERAL_ names both resolve to
     * it, along with the DEFAULT_, UNKNOWN_ and REQUEST_ names.
     */
    public static final String GENERAL_ERROR = GENERIC_ERROR;
    public static final String GENERAL_ERROR_MESSAGE = GENERIC_ERROR;
    public static final String ERROR_GENERIC = GENERIC_ERROR;
    public static final String DEFAULT_ERROR = GENERIC_ERROR;
    public static final String DEFAULT_ERROR_MESSAGE = GENERIC_ERROR;
    public static final String DEFAULT_MESSAGE = GENERIC_ERROR;
    public static final String UNKNOWN_ERROR = GENERIC_ERROR;
    public static final String REQUEST_FAILED = GENERIC_ERROR;
    public static final String ERROR_REQUEST_FAILED = GENERIC_ERROR;
    public static final String requestError = GENERIC_ERROR;
    public static final String unknownErrorMessage = GENERIC_ERROR;

    /** The reply could not be read as the data expected. */
    public static final String INVALID_RESPONSE = "invalid_response";
    /**
     * PARSE_ERROR, JSON_ERROR, DATA_ERROR and the rest are all "invalid_response", so a JSON
     * failure and any other unreadable reply lead to the same key.
     */
    public static final String PARSE_ERROR = INVALID_RESPONSE;
    public static final String CODE_PARSE_ERROR = INVALID_RESPONSE;
    public static final String ERROR_INVALID_RESPONSE = INVALID_RESPONSE;
    public static final String JSON_ERROR = INVALID_RESPONSE;
    public static final String DATA_ERROR = INVALID_RESPONSE;
    public static final String invalidResponse = INVALID_RESPONSE;

    /** The request was given up before it was answered. */
    public static final String REQUEST_CANCELED = "request_canceled";

    // ---- Keys of particular requests --------------------------------------------------------

    public static final String ERROR_OTHER_MESSAGE = "box_not_found";
    /**
     * Request keys are separate literals unless set from another one. deviceInfoError therefore
     * equals DEVICE_INFO_FAILED, while DEVICE_INFO_INVALID is a different key.
     */
    public static final String DEVICE_INFO_FAILED = "device_info_failed";
    public static final String deviceInfoError = DEVICE_INFO_FAILED;
    public static final String DEVICE_INFO_INVALID = "device_info_invalid";
    /**
     * pairingError equals PAIRING_FAILED; PAIRING_REFUSED and PAIRING_STATE_ERROR each have their
     * own value.
     */
    public static final String PAIRING_FAILED = "pairing_failed";
    public static final String pairingError = PAIRING_FAILED;
    public static final String PAIRING_REFUSED = "pairing_refused";
    public static final String PAIRING_STATE_ERROR = "pairing_state_error";
    public static final String TIMER_CONFLICT = "timer_conflict";
    /**
     * This String key and the int TIMER_UPDATE_ERROR_STATUS (409) are separate constants: one is
     * compared with callback keys, the other with HTTP statuses.
     */
    public static final String TIMER_UPDATE_ERROR = TIMER_CONFLICT;
    /**
     * "rejected" differs from CONTROL_REJECTED and pairingRejectCode, so a check on one of those
     * does not match this key.
     */
    public static final String ERROR_REJECTED = "rejected";
    public static final String ALREADY_LOADING = "already_loading";
    public static final String EMPTY_LIST = "empty_list";
    public static final String LOAD_FAILED = "load_failed";
    public static final String EMPTY_VALUE = "empty_value";
    public static final String INVALID_VALUE = "invalid_value";
    /**
     * The four download and check keys are all distinct, so a caller can tell which stage failed
     * from the key alone.
     */
    public static final String XML_DOWNLOAD_ERROR = "xml_download_error";
    public static final String BIN_DOWNLOAD_ERROR = "bin_download_error";
    public static final String CHECK_ERROR = "check_error";
    public static final String DOWNLOAD_ERROR = "download_error";
    public static final String ERROR_UPDATED = "updated";
    public static final String DETAIL_COOPERATION = "cooperation";
    public static final String DETAIL_TERMS_AGREEMENT = "terms_agreement";
    /**
     * A plain literal with no alias; it matches only its own text.
     */
    public static final String knownErrorCode = "weather_unavailable";

    // ---- errorCode strings the server sends in its error bodies and results -----------------

    public static final String INVALID_TOKEN = "invalid_token";
    /**
     * accountInvalid is the same "invalid_account" text.
     */
    public static final String INVALID_ACCOUNT = "invalid_account";
    public static final String accountInvalid = INVALID_ACCOUNT;
    public static final String LOGIN_FAILED = "login_failed";
    public static final String LOGIN_REFUSED = "login_refused";
    /**
     * SUCCESS_STRING holds "login_refused", so an equals test on it is true only for a refused
     * login.
     */
    public static final String SUCCESS_STRING = LOGIN_REFUSED;
    /**
     * The errorCode text "maintenance" and the status text CODE_MAINTENANCE are different values;
     * a check for one never matches the other.
     */
    public static final String MAINTENANCE = "maintenance";
    public static final String SERVER_MAINTENANCE = MAINTENANCE;
    public static final String CODE_ALREADY_REGISTERED = "already_registered";
    public static final String TYPE_ALREADY_REGISTERED = CODE_ALREADY_REGISTERED;
    /**
     * REGISTRATION_ERROR_MESSAGE is the "already_registered" text, while REGISTRATION_ERROR_STATUS
     * is the separate int 409.
     */
    public static final String REGISTRATION_ERROR_MESSAGE = CODE_ALREADY_REGISTERED;
    public static final String CODE_REGISTERED_BY_OTHER = "registered_by_other";
    public static final String CODE_REGISTER_LIMIT = "register_limit";
    /**
     * TYPE_PAIRING_LIMIT shares "register_limit"; CODE_COOPERATION_LIMIT, despite its name, is the
     * int 409 and is compared with statuses.
     */
    public static final String TYPE_PAIRING_LIMIT = CODE_REGISTER_LIMIT;
    public static final String CODE_INVALID_PARAMETER = "invalid_parameter";
    public static final String TYPE_INVALID_CODE = CODE_INVALID_PARAMETER;
    public static final String TYPE_INVALID_BOX = "invalid_box";
    public static final String CODE_DEVICE_STATUS_ERROR = "device_status_error";
    /**
     * Each Code/Message pair shares one text. The ints pairingTimeoutState (408) and
     * pairingRejectState (403) are separate status constants with similar names.
     */
    public static final String pairingTimeoutCode = "pairing_timeout";
    public static final String pairingTimeoutMessage = pairingTimeoutCode;
    public static final String pairingRejectCode = "pairing_rejected";
    public static final String pairingRejectMessage = pairingRejectCode;
    public static final String ALREADY_PAIRED = "already_paired";
    public static final String APPLIANCE_UNREGISTERED = "unregistered";
    /**
     * UNREGISTERED and APPLIANCE_UNREGISTERED are the same "unregistered" text.
     */
    public static final String UNREGISTERED = APPLIANCE_UNREGISTERED;
    public static final String APPLIANCE_NOT_FOUND = "appliance_not_found";
    /**
     * DEVICE_NOT_FOUND and applianceNotFound both equal "appliance_not_found".
     */
    public static final String DEVICE_NOT_FOUND = APPLIANCE_NOT_FOUND;
    public static final String applianceNotFound = APPLIANCE_NOT_FOUND;
    public static final String APPLIANCE_PENDING = "appliance_pending";
    public static final String DEVICE_UNAVAILABLE = "device_unavailable";
    /**
     * ERROR_UNAVAILABLE is "device_unavailable", which differs from CONTROL_UNAVAILABLE's
     * "unavailable".
     */
    public static final String ERROR_UNAVAILABLE = DEVICE_UNAVAILABLE;
    public static final String CONDITION_FAILED = "condition_failed";
    public static final String USER_NOT_FOUND = "user_not_found";
    public static final String REPAIRING = "repairing";
    public static final String OUT_OF_SERVICE_HOURS = "out_of_service_hours";

    /** errorCode of a control result (control/controlResult) or of a pushed status. */
    public static final String CONTROL_TIMEOUT = "device_timeout";
    /**
     * DEVICE_TIMEOUT and CONTROL_TIMEOUT are "device_timeout", a different text from TIMEOUT,
     * which is only "timeout".
     */
    public static final String DEVICE_TIMEOUT = CONTROL_TIMEOUT;
    public static final String CONTROL_ERROR = "no_response";
    /**
     * Each control-result name has one alias of the same text: NO_RESPONSE, RESULT_REJECTED and
     * RESULT_UNAVAILABLE. RESULT_NOT_APPLIED has none.
     */
    public static final String NO_RESPONSE = CONTROL_ERROR;
    public static final String CONTROL_REJECTED = "rejected_by_device";
    public static final String RESULT_REJECTED = CONTROL_REJECTED;
    public static final String CONTROL_UNAVAILABLE = "unavailable";
    public static final String RESULT_UNAVAILABLE = CONTROL_UNAVAILABLE;
    public static final String RESULT_NOT_APPLIED = "not_applied";
    public static final String STATUS_ERROR = "offline";
    /**
     * STATUS_ERROR, OFFLINE and PROPERTY_ABANDONED are "offline", while PROPERTY_ABANDONED_PENDING
     * and API_TIMEOUT are "abandoned", so the two ABANDONED names differ in value.
     */
    public static final String OFFLINE = STATUS_ERROR;
    public static final String PROPERTY_ABANDONED = STATUS_ERROR;
    public static final String CPUSH_ABANDONED_STATUS = "abandoned";
    public static final String PROPERTY_ABANDONED_PENDING = CPUSH_ABANDONED_STATUS;
    /**
     * API_TIMEOUT equals neither TIMEOUT nor CONTROL_TIMEOUT, so a timeout check written with
     * either of those does not catch it.
     */
    public static final String API_TIMEOUT = CPUSH_ABANDONED_STATUS;
}
