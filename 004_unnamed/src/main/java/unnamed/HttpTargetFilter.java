/*
 * Decides which HTTP library calls get routed to instrumentation callbacks. A static rule list,
 * filled by the static initializer and extended by onClassLoaded, maps a class, a member name and
 * an optional descriptor to a callback method. findCallback and findCallbackFor search that list
 * in insertion order and return the first hit. onClassLoaded adds constructor rules for classes
 * descending from Apache request types or HttpURLConnection, and each instance logs one warning
 * when an unsupported client library type appears. Because the list is static, rules added through
 * any instance affect every later lookup.
 */
package unnamed;

import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/** Holds the rules that map HTTP library calls to their instrumentation callbacks. */
public class HttpTargetFilter extends ClassMatcher {

  private static final Logger log = Logger.getLogger(HttpTargetFilter.class.getName());

  /**
   * Concatenated type descriptors, each ending with a semicolon, handed out through getHttpTypes.
   */
  private static final String httpTypes =
      "Ljava/net/HttpURLConnection;"
          + "Ljavax/net/ssl/HttpsURLConnection;"
          + "Lorg/apache/http/client/methods/HttpRequestBase;"
          + "Lorg/apache/http/client/methods/HttpGet;"
          + "Lorg/apache/http/client/methods/HttpPost;";

  /**
   * Searched with String.contains, so a class name matches when it occurs as a substring of this
   * concatenation: "Lokhttp/OkHttpClient;" matches, while "Lokhttp3/OkHttpClient;" does not.
   */
  private static final String unsupportedTypes =
      "Lretrofit/Retrofit;"
          + "Lretrofit/OkHttpCall;"
          + "Lokhttp/OkHttpClient;"
          + "Lokhttp2/OkHttpClient;";

  /**
   * Static and shared by all instances; insertion order decides which rule matchCallback returns
   * when several fit.
   */
  private static Vector<CallbackRule> rules = new Vector<CallbackRule>();

  /**
   * Per instance: once set, no further class is checked against unsupportedTypes.
   */
  private boolean warned = false;

  public HttpTargetFilter(String packageName) {
    super(packageName);
  }

  static {

    // intercept java.net.URL.openConnection
    MethodRef getUrlConnection =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "openConnection",
            "VLjava/net/URLConnection;");
    // Descriptors list the return type first and then the parameters: this rule matches
    // openConnection returning URLConnection with no parameters, while its callback returns void
    // and takes a URLConnection.
    rules.add(
        new CallbackRule(
            "Ljava/net/URL;", "openConnection", "Ljava/net/URLConnection;", getUrlConnection));

    // intercept getInputStream and getOutputStream for HttpURLConnection
    MethodRef urlConnectionIn =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "getInputStream",
            "Ljava/io/InputStream;Ljava/net/HttpURLConnection;");
    // The callback descriptor keeps the intercepted method's return type and adds the receiver
    // type as its first parameter; this rule also carries the MATCH_SUPERCLASS flag.
    rules.add(
        new CallbackRule(
            "Ljava/net/HttpURLConnection;",
            "getInputStream",
            "Ljava/io/InputStream;",
            urlConnectionIn,
            CallbackRule.MATCH_SUPERCLASS));

    MethodRef urlConnectionOut =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "getOutputStream",
            "Ljava/io/OutputStream;Ljava/net/HttpURLConnection;");
    rules.add(
        new CallbackRule(
            "Ljava/net/HttpURLConnection;",
            "getOutputStream",
            "Ljava/io/OutputStream;",
            urlConnectionOut,
            CallbackRule.MATCH_SUPERCLASS));

    // intercept getResponseCode
    MethodRef responseCode =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "getResponseCode",
            "ILjava/net/HttpURLConnection;");
    // Same pattern with a primitive return: the rule descriptor is "I" with no parameters, and the
    // callback takes the connection and returns int.
    rules.add(
        new CallbackRule(
            "Ljava/net/HttpURLConnection;", "getResponseCode", "I", responseCode, CallbackRule.MATCH_SUPERCLASS));

    // intercept java.net.URLConnection.getInputStream and getOutputStream,
    // we need two rules because the descriptors of these methods is
    // specified (the Callbacks class has two different methods)
    MethodRef urlConnIn =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "getInputStream",
            "Ljava/io/InputStream;Ljava/net/URLConnection;");
    // For a call on HttpURLConnection itself, the earlier HttpURLConnection rules match by exact
    // class name and are found before these two.
    rules.add(
        new CallbackRule(
            "Ljava/net/URLConnection;",
            "getInputStream",
            "Ljava/io/InputStream;",
            urlConnIn));

    MethodRef urlConnOut =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "getOutputStream",
            "Ljava/io/OutputStream;Ljava/net/URLConnection;");
    rules.add(
        new CallbackRule(
            "Ljava/net/URLConnection;",
            "getOutputStream",
            "Ljava/io/OutputStream;",
            urlConnOut));

    // APACHE HTTP CALLS
    // -----------------------------------------------
    // execute
    // intercept : HttpResponse org.apache.http.client.execute(HttpUriRequest request)
    String descriptor = "Lorg/apache/http/HttpResponse;"
        + "Lorg/apache/http/client/methods/HttpUriRequest;";

    MethodRef methodRef =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "execute",
            "Lorg/apache/http/HttpResponse;"
                + "Lorg/apache/http/client/HttpClient;"
                + "Lorg/apache/http/client/methods/HttpUriRequest;");
    // First of eight HttpClient.execute rules, one per overload, because the overloads differ only
    // in their descriptor; each callback inserts HttpClient as its first parameter after the
    // return type.
    rules.add(
        new CallbackRule(
            "Lorg/apache/http/client/HttpClient;", "execute", descriptor, methodRef, CallbackRule.MATCH_INTERFACE));

    // intercept : HttpResponse org.apache.http.client.execute(HttpHost target,
    // HttpRequest request)
    descriptor = "Lorg/apache/http/HttpResponse;"
        + "Lorg/apache/http/HttpHost;"
        + "Lorg/apache/http/HttpRequest;";

    methodRef =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "execute",
            "Lorg/apache/http/HttpResponse;"
                + "Lorg/apache/http/client/HttpClient;"
                + "Lorg/apache/http/HttpHost;"
                + "Lorg/apache/http/HttpRequest;");
    rules.add(
        new CallbackRule(
            "Lorg/apache/http/client/HttpClient;", "execute", descriptor, methodRef, CallbackRule.MATCH_INTERFACE));

    // Intercept
    // <T> T org.apache.http.client.execute(HttpHost target, HttpRequest request, ///
    // ResponseHandler<? extends T> responseHandler)
    descriptor = "Ljava/lang/Object;"
        + "Lorg/apache/http/HttpHost;"
        + "Lorg/apache/http/HttpRequest;"
        + "Lorg/apache/http/client/ResponseHandler;";

    methodRef =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "execute",
            "Ljava/lang/Object;"
                + "Lorg/apache/http/client/HttpClient;"
                + "Lorg/apache/http/HttpHost;"
                + "Lorg/apache/http/HttpRequest;"
                + "Lorg/apache/http/client/ResponseHandler;");
    rules.add(
        new CallbackRule(
            "Lorg/apache/http/client/HttpClient;", "execute", descriptor, methodRef, CallbackRule.MATCH_INTERFACE));

    // Intercept
    // <T> T org.apache.http.client.execute(HttpUriRequest request, ///
    // ResponseHandler<? extends T> responseHandler)
    descriptor = "Ljava/lang/Object;"
        + "Lorg/apache/http/client/methods/HttpUriRequest;"
        + "Lorg/apache/http/client/ResponseHandler;";

    methodRef =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "execute",
            "Ljava/lang/Object;"
                + "Lorg/apache/http/client/HttpClient;"
                + "Lorg/apache/http/client/methods/HttpUriRequest;"
                + "Lorg/apache/http/client/ResponseHandler;");
    rules.add(
        new CallbackRule(
            "Lorg/apache/http/client/HttpClient;", "execute", descriptor, methodRef, CallbackRule.MATCH_INTERFACE));

    // Intercept
    // HttpResponse org.apache.http.client.execute(HttpUriRequest request, HttpContext
    // context)
    descriptor = "Lorg/apache/http/HttpResponse;"
        + "Lorg/apache/http/client/methods/HttpUriRequest;"
        + "Lorg/apache/http/protocol/HttpContext;";

    methodRef =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "execute",
            "Lorg/apache/http/HttpResponse;"
                + "Lorg/apache/http/client/HttpClient;"
                + "Lorg/apache/http/client/methods/HttpUriRequest;"
                + "Lorg/apache/http/protocol/HttpContext;");
    rules.add(
        new CallbackRule(
            "Lorg/apache/http/client/HttpClient;", "execute", descriptor, methodRef, CallbackRule.MATCH_INTERFACE));

    // Intercept
    // HttpResponse org.apache.http.client.execute(HttpHost target, HttpRequest
    // request, HttpContext context)
    descriptor = "Lorg/apache/http/HttpResponse;"
        + "Lorg/apache/http/HttpHost;"
        + "Lorg/apache/http/HttpRequest;"
        + "Lorg/apache/http/protocol/HttpContext;";

    methodRef =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "execute",
            "Lorg/apache/http/HttpResponse;"
                + "Lorg/apache/http/client/HttpClient;"
                + "Lorg/apache/http/HttpHost;"
                + "Lorg/apache/http/HttpRequest;"
                + "Lorg/apache/http/protocol/HttpContext;");

    rules.add(
        new CallbackRule(
            "Lorg/apache/http/client/HttpClient;", "execute", descriptor, methodRef, CallbackRule.MATCH_INTERFACE));

    // Intercept
    // <T> T org.apache.http.client.execute(HttpHost target, HttpRequest request,
    // ResponseHandler<? extends T> responseHandler, HttpContext context)
    descriptor = "Ljava/lang/Object;"
        + "Lorg/apache/http/HttpHost;"
        + "Lorg/apache/http/HttpRequest;"
        + "Lorg/apache/http/client/ResponseHandler;"
        + "Lorg/apache/http/protocol/HttpContext;";

    methodRef =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "execute",
            "Ljava/lang/Object;"
                + "Lorg/apache/http/client/HttpClient;"
                + "Lorg/apache/http/HttpHost;"
                + "Lorg/apache/http/HttpRequest;"
                + "Lorg/apache/http/client/ResponseHandler;"
                + "Lorg/apache/http/protocol/HttpContext;");
    rules.add(
        new CallbackRule(
            "Lorg/apache/http/client/HttpClient;", "execute", descriptor, methodRef, CallbackRule.MATCH_INTERFACE));

    // Intercept
    // <T> T org.apache.http.client.execute(HttpUriRequest request, ///
    // ResponseHandler<? extends T> responseHandler, HttpContext context)
    descriptor = "Ljava/lang/Object;"
        + "Lorg/apache/http/client/methods/HttpUriRequest;"
        + "Lorg/apache/http/client/ResponseHandler;"
        + "Lorg/apache/http/protocol/HttpContext;";

    methodRef =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "execute",
            "Ljava/lang/Object;"
                + "Lorg/apache/http/client/HttpClient;"
                + "Lorg/apache/http/client/methods/HttpUriRequest;"
                + "Lorg/apache/http/client/ResponseHandler;"
                + "Lorg/apache/http/protocol/HttpContext;");
    rules.add(
        new CallbackRule(
            "Lorg/apache/http/client/HttpClient;", "execute", descriptor, methodRef, CallbackRule.MATCH_INTERFACE));

    // GET AND POST INITS
    methodRef =
        new MethodRef(
            "Lcom/dynatrace/android/callback/Callback;",
            "newInstance",
            "VLorg/apache/http/client/methods/HttpRequestBase;");
    // A null descriptor accepts every constructor of HttpGet and HttpPost, and both share one
    // callback whose parameter is HttpRequestBase.
    rules.add(
        new CallbackRule(
            "Lorg/apache/http/client/methods/HttpGet;", "<init>", null, methodRef));
    rules.add(
        new CallbackRule(
            "Lorg/apache/http/client/methods/HttpPost;", "<init>", null, methodRef));
    // ----------------INTERCEPT-------
    // Intercept Okhttp3
    descriptor = "VLokhttp3/Callback;";
    methodRef =
        new MethodRef(
            "Lcom/dynatrace/android/callback/OkCallback;",
            "enqueue",
            "VLokhttp3/Call;Lokhttp3/Callback;");
    // enqueue takes a Callback and returns void, so its callback takes the Call followed by the
    // Callback.
    rules.add(
        new CallbackRule("Lokhttp3/Call;", "enqueue", descriptor, methodRef));
    descriptor = "Lokhttp3/Response;";
    // Builds "Lokhttp3/Response;Lokhttp3/Call;": the Response return type followed by the Call as
    // the only parameter.
    String executeDescriptor = descriptor + "Lokhttp3/Call;";
    methodRef =
        new MethodRef(
            "Lcom/dynatrace/android/callback/OkCallback;",
            "execute",
            executeDescriptor);
    rules.add(
        new CallbackRule("Lokhttp3/Call;", "execute", descriptor, methodRef));
  }

  /**
   * Lookup without class metadata, so matchCallback falls back on the rules' flag checks instead
   * of class-based tests.
   */
  public static MethodRef findCallback(
      String clzName, String methodName, String descriptor) {
    return matchCallback(clzName, methodName, descriptor, null);
  }

  /**
   * Lookup with class metadata, so matchCallback can test the rules against the class itself.
   */
  public static MethodRef findCallbackFor(ClassInfo clazz, MemberInfo member) {
    return matchCallback(
        clazz.getName(), member.getName(), member.getDescriptor(), clazz);
  }

  /**
   * Walks the rules in insertion order. A rule applies when its class name equals clzName;
   * otherwise a throwaway rule built from the query and the stored rule must both pass the same
   * interface test, or both the same superclass test. The member name must then be equal, and a
   * null rule descriptor accepts any descriptor. For example,
   * ("Lorg/apache/http/client/methods/HttpGet;", "<init>", "V") hits the HttpGet rule and returns
   * the newInstance callback. Returns null when no rule fits.
   */
  private static MethodRef matchCallback(
      String clzName, String methodName, String descriptor, ClassInfo queryClass) {

    Iterator<CallbackRule> iter = rules.iterator();
    while (iter.hasNext()) {
      CallbackRule rule = iter.next();

      Boolean matches = rule.getClassName().equals(clzName);
      if (!matches) {

        // create a dummy rule with the class/member to test
        CallbackRule queryRule = new CallbackRule(clzName, methodName, descriptor, null);
        // With a ClassInfo, both sides are asked matchesByInterface or matchesBySuperclass about
        // that class; the non-short-circuit & evaluates both calls each time.
        if (queryClass != null) {
          matches = (queryRule.matchesByInterface(queryClass) & rule.matchesByInterface(queryClass))
              || (queryRule.matchesBySuperclass(queryClass) & rule.matchesBySuperclass(queryClass));
        } else {

          // without specific class information, fall back on looking for name strings
          matches = (queryRule.isInterfaceMatch() & rule.isInterfaceMatch())
              || (queryRule.isSuperclassMatch() & rule.isSuperclassMatch());
        }
      }
      // A name mismatch skips the rule even when the class matched, and the loop moves on to later
      // rules.
      if (matches && rule.getMemberName().equals(methodName)) {
        if (rule.getDescriptor() == null) {
          return rule.getCallback();
        }
        if (rule.getDescriptor().equals(descriptor)) {
          return rule.getCallback();
        }
      }
    }
    return null;
  }

  /**
   * Returns true only when the registry has metadata for the class, the class is in
   * matchingClasses, and a member returned by the "<init>" name filter has both this name and this
   * descriptor; a null matchingClasses gives false.
   */
  public static boolean hasConstructor(
      String clzName, String memberName, String descriptor, Vector<ClassInfo> matchingClasses) {
    ClassInfo ci = InstrumentationRegistry.getInstance().getMetadata()
        .getClassInfo(clzName);
    if (ci == null) {
      return false;
    }

    if ((matchingClasses != null) && matchingClasses.contains(ci)) {

      // look through the constructors of class ci
      for (MemberInfo member : ci.getMembers(new MethodNameFilter("<init>"))) {

        // check method name and descriptor
        if (member.getName().equals(memberName) && member.getDescriptor().equals(descriptor)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Called per loaded class; returns whether the class is a subtype of any inherited targetTypes
   * entry. A matching class from either HTTP family gets a rule that sends all its constructors to
   * newInstance with its base type. For example, a class descending from HttpGet gets (its name,
   * "<init>", null) with callback descriptor "VLorg/apache/http/client/methods/HttpRequestBase;".
   * Matching classes outside both families add no rule. Repeated calls for one class append
   * identical rules, which do not change which callback matchCallback returns.
   */
  @Override
  public boolean onClassLoaded(ClassInfo info) {

    if (info == null) {
      return false;
    }
    boolean matching = info.isSubtypeOfAny(this.targetTypes);
    if (matching) {

      String classToInstrument = null;

      // All three Apache request types map to HttpRequestBase, the parameter type of the shared
      // newInstance callback, and they are checked before the connection types.
      boolean hasApacheRequest =
          info.isDescendantOf("Lorg/apache/http/client/methods/HttpRequestBase;")
              || info.isDescendantOf("Lorg/apache/http/client/methods/HttpGet;")
              || info.isDescendantOf("Lorg/apache/http/client/methods/HttpPost;");
      if (hasApacheRequest) {
        classToInstrument = "Lorg/apache/http/client/methods/HttpRequestBase;";
      } else if (info.isDescendantOf("Ljava/net/HttpURLConnection;")
          || info.isDescendantOf("Ljavax/net/ssl/HttpsURLConnection;")) {
        classToInstrument = "Ljava/net/HttpURLConnection;";
      }

      if (classToInstrument != null) {
        MethodRef methodRef =
            new MethodRef(
                "Lcom/dynatrace/android/callback/Callback;", "newInstance", "V" + classToInstrument);
        CallbackRule rule = new CallbackRule(info.getName(), "<init>", null, methodRef);
        rules.add(rule);
      }
    } else if (!this.warned) {
      this.warned = //
          unsupportedTypes.contains(info.getName())
              || info.isSubtypeOfAny(unsupportedTypes);

      if (this.warned) {
        log.warning(
            String.format(
                "\n\n"
                    + "Detected %s - only okhttp3 is supported. See our FAQ for manual instrumentation hints.\n",
                info.getName()));
      }
    }

    return matching;
  }

  /**
   * Overrides the superclass hook with the descriptors in httpTypes.
   */
  @Override
  protected String getHttpTypes() {
    return httpTypes;
  }

  /**
   * Returns false for every member.
   */
  @Override
  public boolean acceptsMember(MemberInfo member) {
    return false;
  }
}
