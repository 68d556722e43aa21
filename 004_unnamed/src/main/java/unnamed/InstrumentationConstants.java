/*
 * Holds the shared string constants for the instrumentation code. These are type descriptors,
 * member names, return and parameter type codes, config keys and key suffixes. Member signatures
 * are formed by joining these pieces. Descriptors here put the return code first and then the
 * parameter types, with no parentheses. For example, VOID_CODE + ANDROID_VIEW_DESC gives
 * "VLandroid/view/View;".
 */
package unnamed;

public class InstrumentationConstants {

    /**
     * This is the dotted class name for the same class that DYNATRACE_APPLICATION_DESC names in
     * descriptor form. Code that compares against plain class names needs the dotted form and not
     * the descriptor.
     */
    public static final String DYNATRACE_APPLICATION_CLASS = "com.dynatrace.android.app.Application";

    /**
     * Type descriptors use the form L, then the slash-separated class name, then a semicolon, with
     * $ marking a nested class. They must match the bytecode library's spelling exactly, because
     * they are compared with equals.
     */
    public static final String COMPUWARE_ACTIVITY_DESC = "Lcom/compuware/android/app/Activity;";
    public static final String COMPUWARE_UEM_DESC = "Lcom/compuware/apm/uem/mobile/android/CompuwareUEM;";
    public static final String DYNATRACE_AGENT_DESC = "Lcom/dynatrace/android/agent/Dynatrace;";
    public static final String DYNATRACE_VERSION_DESC = "Lcom/dynatrace/android/agent/Version;";
    public static final String DYNATRACE_APPLICATION_DESC = "Lcom/dynatrace/android/app/Application;";
    public static final String DYNATRACE_ACTIVITY_DESC = "Lcom/dynatrace/android/app/Activity;";
    public static final String DYNATRACE_CALLBACK_DESC = "Lcom/dynatrace/android/callback/Callback;";
    public static final String DYNATRACE_OK_CALLBACK_DESC = "Lcom/dynatrace/android/callback/OkCallback;";
    public static final String ANDROID_ACTIVITY_DESC = "Landroid/app/Activity;";
    public static final String ANDROID_LIST_ACTIVITY_DESC = "Landroid/app/ListActivity;";
    public static final String ANDROID_EXPANDABLE_LIST_ACTIVITY_DESC = "Landroid/app/ExpandableListActivity;";
    public static final String ANDROID_APPLICATION_DESC = "Landroid/app/Application;";
    public static final String ANDROID_VIEW_DESC = "Landroid/view/View;";
    public static final String ANDROID_ADAPTER_VIEW_DESC = "Landroid/widget/AdapterView;";
    public static final String SHERLOCK_ICS_ADAPTER_VIEW_DESC = "Lcom/actionbarsherlock/internal/widget/IcsAdapterView;";
    public static final String ANDROID_MENU_ITEM_DESC = "Landroid/view/MenuItem;";
    public static final String SHERLOCK_MENU_ITEM_DESC = "Lcom/actionbarsherlock/view/MenuItem;";
    public static final String ANDROID_ON_CLICK_LISTENER_DESC = "Landroid/view/View$OnClickListener;";
    public static final String ANDROID_ON_ITEM_CLICK_LISTENER_DESC = "Landroid/widget/AdapterView$OnItemClickListener;";
    public static final String ANDROID_ON_ITEM_SELECTED_LISTENER_DESC = "Landroid/widget/AdapterView$OnItemSelectedListener;";
    public static final String SHERLOCK_ON_ITEM_SELECTED_LISTENER_DESC = "Lcom/actionbarsherlock/internal/widget/IcsAdapterView$OnItemSelectedListener;";
    public static final String ANDROID_ON_MENU_ITEM_CLICK_LISTENER_DESC = "Landroid/view/MenuItem$OnMenuItemClickListener;";
    public static final String SHERLOCK_ON_MENU_ITEM_CLICK_LISTENER_DESC = "Lcom/actionbarsherlock/view/MenuItem$OnMenuItemClickListener;";
    /**
     * The support-library and AndroidX versions of the page-change and refresh listeners are
     * separate types that declare the same method. ListenerHooks therefore keys the AndroidX
     * entries with ANDROIDX_SUFFIX so that they do not overwrite the support-library ones.
     */
    public static final String SUPPORT_ON_PAGE_CHANGE_LISTENER_DESC = "Landroid/support/v4/view/ViewPager$OnPageChangeListener;";
    public static final String ANDROIDX_ON_PAGE_CHANGE_LISTENER_DESC = "Landroidx/viewpager/widget/ViewPager$OnPageChangeListener;";
    public static final String SUPPORT_ON_REFRESH_LISTENER_DESC = "Landroid/support/v4/widget/SwipeRefreshLayout$OnRefreshListener;";
    public static final String ANDROIDX_ON_REFRESH_LISTENER_DESC = "Landroidx/swiperefreshlayout/widget/SwipeRefreshLayout$OnRefreshListener;";
    public static final String ANDROID_LOCATION_LISTENER_DESC = "Landroid/location/LocationListener;";
    public static final String GMS_LOCATION_LISTENER_DESC = "Lcom/google/android/gms/location/LocationListener;";
    public static final String ANDROID_LOCATION_DESC = "Landroid/location/Location;";
    public static final String ANDROID_COOKIE_MANAGER_DESC = "Landroid/webkit/CookieManager;";
    public static final String HTTP_RESPONSE_HANDLER_DESC = "Lorg/apache/http/client/ResponseHandler;";
    public static final String HTTP_RESPONSE_DESC = "Lorg/apache/http/HttpResponse;";
    public static final String HTTP_REQUEST_DESC = "Lorg/apache/http/HttpRequest;";
    public static final String HTTP_URI_REQUEST_DESC = "Lorg/apache/http/client/methods/HttpUriRequest;";
    public static final String HTTP_REQUEST_BASE_DESC = "Lorg/apache/http/client/methods/HttpRequestBase;";
    public static final String HTTP_CLIENT_DESC = "Lorg/apache/http/client/HttpClient;";
    public static final String ANDROID_HTTP_CLIENT_DESC = "Landroid/net/http/AndroidHttpClient;";
    public static final String DEFAULT_HTTP_CLIENT_DESC = "Lorg/apache/http/impl/client/DefaultHttpClient;";
    public static final String ABSTRACT_HTTP_CLIENT_DESC = "Lorg/apache/http/impl/client/AbstractHttpClient;";
    public static final String HTTP_GET_DESC = "Lorg/apache/http/client/methods/HttpGet;";
    public static final String HTTP_POST_DESC = "Lorg/apache/http/client/methods/HttpPost;";
    public static final String HTTP_HOST_DESC = "Lorg/apache/http/HttpHost;";
    public static final String HTTP_CONTEXT_DESC = "Lorg/apache/http/protocol/HttpContext;";
    public static final String URL_DESC = "Ljava/net/URL;";
    public static final String URL_CONNECTION_DESC = "Ljava/net/URLConnection;";
    public static final String HTTP_URL_CONNECTION_DESC = "Ljava/net/HttpURLConnection;";
    public static final String HTTPS_URL_CONNECTION_DESC = "Ljavax/net/ssl/HttpsURLConnection;";
    public static final String INPUT_STREAM_DESC = "Ljava/io/InputStream;";
    public static final String OUTPUT_STREAM_DESC = "Ljava/io/OutputStream;";
    public static final String OBJECT_DESC = "Ljava/lang/Object;";
    public static final String STRING_DESC = "Ljava/lang/String;";
    public static final String IO_EXCEPTION_DESC = "Ljava/io/IOException;";
    /**
     * These OkHttp types serve as owner and parameter descriptors. OKHTTP_CLIENT_DESC is also the
     * first part of OKHTTP_CLIENT_INIT_DESC below.
     */
    public static final String OKHTTP_CALL_DESC = "Lokhttp3/Call;";
    public static final String OKHTTP_CALLBACK_DESC = "Lokhttp3/Callback;";
    public static final String OKHTTP_RESPONSE_DESC = "Lokhttp3/Response;";
    public static final String OKHTTP_CLIENT_DESC = "Lokhttp3/OkHttpClient;";

    /**
     * This is the name class files give every constructor. These are bare member names with no
     * owner or descriptor, so a member is identified only when one is paired with a type
     * descriptor constant.
     */
    public static final String CONSTRUCTOR_NAME = "<init>";
    public static final String NEW_INSTANCE_METHOD = "newInstance";
    public static final String OPEN_CONNECTION_METHOD = "openConnection";
    public static final String GET_INPUT_STREAM_METHOD = "getInputStream";
    public static final String GET_OUTPUT_STREAM_METHOD = "getOutputStream";
    public static final String GET_RESPONSE_CODE_METHOD = "getResponseCode";
    public static final String EXECUTE_METHOD = "execute";
    /**
     * The listener callback names also serve as the base keys of the listener maps in
     * ListenerHooks, with suffixes appended for variant types.
     */
    public static final String ON_CLICK_METHOD = "onClick";
    public static final String ON_ITEM_CLICK_METHOD = "onItemClick";
    public static final String ON_ITEM_SELECTED_METHOD = "onItemSelected";
    public static final String ON_MENU_ITEM_CLICK_METHOD = "onMenuItemClick";
    public static final String ON_OPTIONS_ITEM_SELECTED_METHOD = "onOptionsItemSelected";
    public static final String ON_PAGE_SELECTED_METHOD = "onPageSelected";
    public static final String HANDLE_RESPONSE_METHOD = "handleResponse";
    public static final String ON_LOCATION_CHANGED_METHOD = "onLocationChanged";
    /**
     * LocationHooks uses this as the hook for every onLocationChanged listener, with descriptor
     * "ILandroid/location/Location;", which returns int and takes a Location.
     */
    public static final String SET_GPS_LOCATION_METHOD = "setGpsLocation";
    public static final String ON_REFRESH_METHOD = "onRefresh";
    public static final String ON_FAILURE_METHOD = "onFailure";
    public static final String ON_RESPONSE_METHOD = "onResponse";
    public static final String ENQUEUE_METHOD = "enqueue";

    /**
     * The names are joined with no separator, giving
     * "executegetInputStreamgetOutputStreamgetResponseCodeenqueue". A substring test against this
     * value is therefore true for each whole name. It is also true for fragments that span two
     * names, such as "eenqueue".
     */
    public static final String ALL_METHOD_NAMES = EXECUTE_METHOD + GET_INPUT_STREAM_METHOD + GET_OUTPUT_STREAM_METHOD + GET_RESPONSE_CODE_METHOD + ENQUEUE_METHOD;

    public static final String PARAMS_INT_LONG_CODE = "IJ";
    public static final String BOOLEAN_CODE = "Z";
    public static final String INT_CODE = "I";
    public static final String VOID_CODE = "V";
    /**
     * This follows the return-first layout, giving a void return and one Activity parameter.
     */
    public static final String VOID_ACTIVITY_DESC = "VLandroid/app/Activity;";

    /**
     * This is a configuration key and not a descriptor; it is looked up by name.
     */
    public static final String APPLICATION_CLASS_KEY = "application.class";

    /**
     * AgentMethodVisitor stores the version numbers under these keys in ConfigStore. Each value is
     * the decimal string of the literal loaded by the matching getter.
     */
    public static final String DTX_VERSION_MAJOR_KEY = "DTXVersionADKmajor";
    public static final String DTX_VERSION_MINOR_KEY = "DTXVersionADKminor";
    public static final String DTX_VERSION_REVISION_KEY = "DTXVersionADKrevision";
    public static final String DTX_VERSION_BUILD_KEY = "DTXVersionADKbuild";

    /**
     * The parts are owner, name and descriptor, joined by dots. The result is
     * "Lokhttp3/OkHttpClient;.<init>.VLokhttp3/OkHttpClient$Builder;", which is the constructor
     * taking a Builder and returning void.
     */
    public static final String OKHTTP_CLIENT_INIT_DESC = OKHTTP_CLIENT_DESC + "." + CONSTRUCTOR_NAME + "." + VOID_CODE + "Lokhttp3/OkHttpClient$Builder;";

    /**
     * These suffixes are added to a method name to make a distinct map key when the same callback
     * comes from another type. For example, "onItemSelected-sherlock" sits alongside
     * "onItemSelected" without replacing it.
     */
    public static final String SHERLOCK_SUFFIX = "-sherlock";
    public static final String GOOGLE_PLAY_SUFFIX = "-googlePlay";
    public static final String ANDROIDX_SUFFIX = "-androidx";
}
