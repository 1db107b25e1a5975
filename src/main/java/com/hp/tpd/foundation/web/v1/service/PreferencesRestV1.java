/*
 * Serves per-user preference storage over REST. Every user's preferences sit in one static
 * in-memory map, keyed by the decoded user id (optionally "user\domain"), and the whole map is
 * rewritten to a serialized data file after each change. The first instance constructed loads the
 * map, and all instances share it; preference ids come from a synchronized counter that resumes
 * above the largest stored id. Read paths merge stored entries with system defaults and examples,
 * and the path-based listing also adds global preferences, application version data and, on SP,
 * the web server certificate's details. Create, update, mass update and delete each save the whole
 * map and then notify preference-change listeners for the user; two helper endpoints test email
 * sending and shared-directory access.
 */
package com.hp.tpd.foundation.web.v1.service;

import com.hp.tpd.externalapps.intercomm.StoreFrontCommunicator;
import com.hp.tpd.externalapps.web.v1.model.RecommendedVersionV1;
import com.hp.tpd.foundation.intercomm.DefaultPreferences;
import com.hp.tpd.foundation.intercomm.ExamplePreferences;
import com.hp.tpd.foundation.intercomm.SessionCommunicator;
import com.hp.tpd.foundation.logic.LogicUtil;
import com.hp.tpd.foundation.logic.interfaces.CertificateLogic;
import com.hp.tpd.foundation.logic.interfaces.SessionLogic;
import com.hp.tpd.foundation.preferences.PreferenceChangeNotifier;
import com.hp.tpd.foundation.resteasy.filters.Audited;
import com.hp.tpd.foundation.web.HypermediaUtil;
import com.hp.tpd.foundation.web.NotNeedUserPreferences;
import com.hp.tpd.foundation.web.v1.model.session.SessionCredentialsV1;
import com.hp.tpd.foundation.web.v1.wrappers.PreferenceExampleWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.PreferenceWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.certificates.CertificateSetWrapperV1;
import com.hp.tpd.foundation.web.v1.wrappers.preferences.SharedDirectoryWrapper;
import com.hp.tpd.foundation.web.v1.wrappers.preferences.TestEmailWrapperV1;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.CredentialUtils;
import com.hp.tpd.share.EmailUtils;
import com.hp.tpd.share.ServerConfig;
import com.hp.tpd.share.ServerResource;
import com.hp.tpd.share.certificate.CSRUtils;
import com.hp.tpd.share.certificate.StoreManagerException;
import com.hp.tpd.share.certificate.WebServerKeyStoreManager;
import com.hp.tpd.share.chrp.errors.MessageRegistryStore;
import com.hp.tpd.share.converters.JsonActionParameters;
import com.hp.tpd.share.dates.LocalizedCalendar;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.preferences.SharedDirectoryUtils;
import com.hp.tpd.share.representations.ObjectRepresentation;
import com.hp.tpd.share.resteasy.filters.Logged;
import com.hp.tpd.share.sp.SPUsers;
import com.hp.tpd.share.web.annotations.RegisterLinkRelation;
import com.hp.tpd.share.web.annotations.RegisterService;
import com.hp.tpd.share.web.model.base.BaseHypermedia;
import com.hp.tpd.share.web.wrappers.base.OverallState;
import com.sun.mail.smtp.SMTPAddressFailedException;
import com.tpd.inform.util.TPDSPPlatform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLDecoder;
import java.security.cert.CertificateParsingException;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.mail.MessagingException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Implements remote interface for user preferences.
 */
@Path("/preferencesservice")
@Audited
@Logged
@NotNeedUserPreferences
@RegisterService("preferencesservice")
public class PreferencesRestV1 extends ServerResource
{
    private static Logger logger = Logger.getLogger(PreferencesRestV1.class);
    // allPrefs.get("username\\domain") returns a ConcurrentHashMap<Integer,Pref>
    static ConcurrentMap<String, ConcurrentMap<Integer, PreferenceWrapperV1>> allPrefs = null;

    // Source of the integer ids of the preferences
    static int gid = 0;

    /**
     * ServerConfig.getDataFile resolves this name to a path both when saving and when loading, so
     * both sides touch the same file.
     */
    private static final String PREFERENCESFILE = "preferences.dat";

    /**
     * Used in two ways: as the allPrefs key of the shared map, and as the name prefix that
     * massUpdate uses to send a preference into that map instead of the user's own.
     */
    public static final String GLOBALLABEL = "globalprefs-";

    Integer id;

    /**
     * Synchronized on the class, so two concurrent requests never get the same id. The
     * post-increment returns the current value: with gid at 5 the call returns 5 and leaves 6.
     */
    public static synchronized int generateId()
    {
        return gid++;
    }

    /**
     * Loads from the given file only if nothing has been loaded yet in this JVM; once allPrefs is
     * set, the file argument is ignored.
     */
    public PreferencesRestV1(File f)
    {
        load(f);
    }

    /**
     * Instances are cheap after the first one, because load returns at once when the static store
     * already exists.
     */
    public PreferencesRestV1()
    {
        load();
    }

    /**
     * This is ONLY called for a get of a single preference and returns
     * NOT_FOUND if it doesn't find it.
     *
     * @param userid
     * @param domain
     * @param preference
     * @return Response
     * @throws BaseException If a problem happened finding/loading/interating
     */
    @Path("/{userid}/{domain}/preferences/{preferenceID}")
    @GET
    @Produces("application/json;charset=UTF-8")
    public Response getPreference(@PathParam("userid") String userid, @PathParam("domain") String domain,
            @PathParam("preferenceID") Integer preference) throws BaseException
    {
        // Joins the two path segments with one backslash, so user1 and dom give the key user1\dom,
        // then reuses the single-segment lookup.
        return getPreference(userid + "\\" + domain, preference);
    }

    /**
     * Remote Interface used to get a single preference for a single user given
     * the id.
     *
     * @param userid
     * @param preference
     * @return Response
     * @throws BaseException If a problem happened finding/loading/interating
     */
    @Path("/{userid}/preferences/{preferenceID}")
    @GET
    @Produces("application/json;charset=UTF-8")
    public Response getPreference(@PathParam("userid") String userid, @PathParam("preferenceID") Integer preference)
            throws BaseException
    {
        try
        {
            // The path may carry an escaped key: user1%5Cdom decodes to user1\dom, the form stored
            // in allPrefs. A '+' also decodes to a space.
            userid = URLDecoder.decode(userid, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new BaseException(e);
        }
        // Only stored preferences are searched. Defaults that appear in listings under negative
        // ids are not stored, so asking for one by id gives NOT_FOUND.
        Map<Integer, PreferenceWrapperV1> userPrefs = getUserPrefs(userid);
        if (userPrefs == null)
            return statusResponse(Response.Status.NOT_FOUND);
        PreferenceWrapperV1 pref = userPrefs.get(preference);
        if (pref == null)
            return statusResponse(Response.Status.NOT_FOUND);
        return okResponse(pref);
    }

    @Path("/preferences")
    @GET
    @Produces("application/json;charset=UTF-8")
    public Response getPreferencesForCurrentUser(@HeaderParam("X-API-Version") String apiVersion,
            @HeaderParam("Authorization") String sessionToken, @Context UriInfo uriInfo)
            throws BaseException
    {
        // The user comes from the session token rather than the path, so this listing always
        // describes the caller.
        SessionCredentialsV1 credentials = getSessionLogic(apiVersion).getCredentials(sessionToken);
        String userid = credentials.getUserName();
        // mergeInDefaults accepts null and still returns every default, so a caller with no stored
        // preferences gets the full default set rather than an empty list.
        Collection<PreferenceWrapperV1> completeResult = mergeInDefaults(getUserPrefs(userid));
        if (completeResult == null)
            return okResponse(Collections.emptyList());

        if (completeResult.size() == 0)
            return okResponse(Collections.emptyList());

        List<PreferenceWrapperV1> sortedList = new ArrayList<PreferenceWrapperV1>(completeResult);
        // The order comes from PreferenceWrapperV1's natural ordering.
        Collections.sort(sortedList);
        Response response = buildResponse(sortedList, PreferenceWrapperV1.class, uriInfo);
        // Add in links to the foundation version information
        BaseHypermedia prefs = (BaseHypermedia) response.getEntity();
        HypermediaUtil.addLinkRelation("foundation", "metaservice", "buildversion", uriInfo, prefs);
        HypermediaUtil.addLinkRelation("foundation", "metaservice", "availableversions", uriInfo, prefs);

        return response;
    }

    /**
     * Both logic helpers resolve a module by the API version header through the inherited
     * getLogicModule; only the session lookup also passes LogicUtil's prependers.
     */
    private SessionLogic getSessionLogic(String apiVersion) throws BaseException
    {
        return getLogicModule(LogicUtil.getLogicPrependers(), apiVersion, SessionLogic.class);
    }

    private CertificateLogic getCertificateLogic(String apiVersion) throws BaseException
    {
        return getLogicModule(apiVersion, CertificateLogic.class);
    }

    /**
     * Remote Interface used to get *ALL* the preferences (not to be confused
     * with RE-preferences) for a single user given the id.
     *
     * @param userid
     * @param domain
     * @return Response
     * @throws BaseException If a problem happened finding the user or loading
     *         the store.
     */
    @Path("/{userid}/{domain}/preferences")
    @GET
    @Produces("application/json;charset=UTF-8")
    @RegisterLinkRelation("preferences")
    public Response getPreferences(@PathParam("userid") String userid, @PathParam("domain") String domain,
            @HeaderParam("X-API-Version") String apiVersion,
            @HeaderParam("Authorization") String sessionToken, @Context UriInfo uriInfo)
            throws BaseException
    {
        // Same backslash join as the single-preference lookup, then the single-segment form
        // handles decoding and assembly.
        return getPreferences(userid + "\\" + domain, apiVersion, sessionToken, uriInfo);
    }

    /**
     * Remote Interface used to get *ALL* the preferences (not to be confused
     * with RE-preferences) for a single user given the id.
     *
     * @param userid
     * @return Response
     * @throws BaseException If a problem happened finding the user or loading
     *         the store.
     */
    @Path("/{userid}/preferences")
    @GET
    @Produces("application/json;charset=UTF-8")
    @RegisterLinkRelation("preferences")
    public Response getPreferences(@PathParam("userid") String userid,
            @HeaderParam("X-API-Version") String apiVersion,
            @HeaderParam("Authorization") String sessionToken, @Context UriInfo uriInfo)
            throws BaseException
    {
        try
        {
            userid = URLDecoder.decode(userid, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new BaseException(e);
        }
        // Here the user comes from the path, not the session. The list starts with stored plus
        // default entries and then grows with the generated entries added below.
        Collection<PreferenceWrapperV1> completeResult = mergeInDefaults(getUserPrefs(userid));
        List<PreferenceWrapperV1> sortedList = new ArrayList<PreferenceWrapperV1>(completeResult);
        // if running on SP add cert info to sorted List
        if (TPDSPPlatform.isRunningOnSP())
        {
            try
            {
                boolean allowEditCertificate = false;
                // The session user is looked up with the request's base URI and token. Only a
                // case-insensitive match with the SP administrator name turns on certificate
                // editing, which the client sees as application-certEditPermission.
                String user = SessionCommunicator.getSessionUserName(uriInfo.getBaseUri(), sessionToken);
                if (user.equalsIgnoreCase(SPUsers.ADMIN.getName()))
                {
                    allowEditCertificate = true;
                }

                addCertInfo(sortedList, allowEditCertificate);

            }
            catch (Exception ex)
            {
                // Any failure while reading the session or the certificate, including date or
                // certificate parsing, ends the whole listing with error 542 and the
                // Certificate.serverGet key; the certificate entries are not simply left out.
                throw new BaseException("Failed to get server certificate", 542, ex)
                        .setExtendedErrorMessage("Certificate.serverGet");
            }
        }
        // Fetched on every listing, even off SP; the result drives the three application-*
        // entries.
        RecommendedVersionV1 recommendedVersion = StoreFrontCommunicator.getStoreServMCRecommendedVersion(uriInfo
                .getBaseUri());
        addApplicationPreferences(sortedList, recommendedVersion);

        // Global preferences are added to every user's listing. They did not pass through
        // mergeInDefaults, so their default flags are not refreshed here.
        ConcurrentMap<Integer, PreferenceWrapperV1> globals = getUserPrefs(GLOBALLABEL);
        if (globals != null)
            sortedList.addAll(globals.values());
        if (sortedList == null)
            return okResponse(Collections.emptyList());
        if (sortedList.size() == 0)
            return okResponse(Collections.emptyList());
        // Sorting comes after all synthetic entries are added, so they mix with stored ones by the
        // wrapper's ordering.
        Collections.sort(sortedList);
        return buildResponse(sortedList, PreferenceWrapperV1.class, uriInfo);
    }

    /**
     * Holds the wrapper that setPreference created last. Each call replaces it, and the list
     * passed in, not this field, is what keeps the entries.
     */
    transient PreferenceWrapperV1 prefWrapper = null;

    // parse value string and return nested CN value
    private String parseCNValue(String value)
    {
        // Example: "CN=server1, O=Org, C=US" is split on commas. The first trimmed part starting
        // with CN is "CN=server1", and the text after its first '=' (up to any next '=') is
        // returned, giving "server1". Null, blank or CN-less input yields null.
        if (value != null && !value.trim().isEmpty())
        {
            String[] valueArr = value.split(",");
            for (int i = 0; i < valueArr.length; i++)
            {
                if (valueArr[i].trim().startsWith("CN"))
                {
                    String cnValue = valueArr[i].trim();
                    String[] cnValueArr = cnValue.split("=");
                    return cnValueArr[1];
                }
            }
        }
        else
        {
            return null;
        }
        return null;
    }

    private void addCertInfo(List<PreferenceWrapperV1> completeResult, boolean allowEditCertificate) throws BaseException,
            CertificateParsingException, ParseException
    {
        try
        {
            // get Web Server Certificate
            WebServerKeyStoreManager mgr = new WebServerKeyStoreManager();
            // Element 0 of the chain is the server's own certificate, and every field reported
            // below is read from it alone.
            X509Certificate[] chain = mgr.getCertificateChain(mgr.getEntryAlias());
            String OLD_FORMAT = "EEE MMM d HH:mm:ss z yyyy";
            String NEW_FORMAT = "MMM d, yyyy";
            // Issuer and subject are reduced to their CN values. If either has none, the type
            // stays CA_SIGNED even when the certificate is self-signed.
            String issuer = parseCNValue(chain[0].getIssuerDN().toString());
            String subjectDN = parseCNValue(chain[0].getSubjectDN().toString());
            String certType = "CA_SIGNED";
            // verifyCertAuthority with a null second argument serves as the self-signed test, and
            // its result counts only when both CN values were found.
            boolean isSelfSigned = CSRUtils.getInstance().verifyCertAuthority(chain[0], null);
            if ((issuer != null) && (subjectDN != null))
            {
                if (isSelfSigned)
                    certType = "SELF_SIGNED";
            }
            String algorithm = chain[0].getSigAlgName();
            byte[] signature = chain[0].getSignature();
            String signatureOID = chain[0].getSigAlgOID();
            BigInteger serialNumber = chain[0].getSerialNumber();
            int version = chain[0].getVersion();
            chain[0].getType();
            // Each validity date is turned into text by Date.toString and parsed back with the
            // matching pattern, giving a Date again that the short pattern can format.
            String validFromDate = chain[0].getNotBefore().toString();
            // Date.toString() writes English (US) names, whatever the default locale
            SimpleDateFormat sdf = new SimpleDateFormat(OLD_FORMAT, Locale.US);
            Date d = sdf.parse(validFromDate);
            // The output formatter uses the default locale, so month names follow the server's
            // locale, while the parser above is fixed to US to match Date.toString.
            sdf = new SimpleDateFormat(NEW_FORMAT);
            setPreference(completeResult, "application-certFromDate", sdf.format(d));
            String validToDate = chain[0].getNotAfter().toString();
            sdf = new SimpleDateFormat(OLD_FORMAT, Locale.US);
            d = sdf.parse(validToDate);
            sdf = new SimpleDateFormat(NEW_FORMAT);
            setPreference(completeResult, "application-certToDate", sdf.format(d));
            setPreference(completeResult, "application-certIssuer", issuer);
            setPreference(completeResult, "application-certSubjectDN", subjectDN);
            setPreference(completeResult, "application-certAlgorithm", algorithm);
            setPreference(completeResult, "application-certSignatureOID", signatureOID);
            setPreference(completeResult, "application-certVersion", String.valueOf(version));
            setPreference(completeResult, "application-certSignature", new String(signature));
            setPreference(completeResult, "application-certSerialNumber", String.valueOf(serialNumber));
            setPreference(completeResult, "application-certType", certType);
            // No signing request is returned here
            setPreference(completeResult, "application-certSignRequestKey", "");
            // Reports whether the session user matched the administrator, as the text true or
            // false.
            setPreference(completeResult, "application-certEditPermission", String.valueOf(allowEditCertificate));
        }
        catch (StoreManagerException ex)
        {
            // Key store failures get the same 542 error and key as the caller's wrapper, so
            // clients see one error for both paths.
            throw new BaseException("Failed to get server certificate", 542, ex)
                    .setExtendedErrorMessage("Certificate.serverGet");
        }
    }

    private void setPreference(List<PreferenceWrapperV1> completeResult, String name, String value)
    {
        // The wrapper gets only a name and a value, with no id or URI, so these entries cannot be
        // fetched, updated or deleted by id.
        prefWrapper = new PreferenceWrapperV1();
        prefWrapper.setValue(value);
        prefWrapper.setName(name);
        completeResult.add(prefWrapper);
    }

    private void addApplicationPreferences(List<PreferenceWrapperV1> completeResult, RecommendedVersionV1 recommendedVersion)
    {
        // The running version from MetaRestService is listed as is and is also the version
        // compared with the recommendation below.
        String version = MetaRestService.getVersion();
        PreferenceWrapperV1 currentVersionWrapper = new PreferenceWrapperV1();
        currentVersionWrapper.setValue(version);
        currentVersionWrapper.setName("application-currentVersion");
        completeResult.add(currentVersionWrapper);

        PreferenceWrapperV1 recommendedVersionWrapper = new PreferenceWrapperV1();
        // Three outcomes: "unavailable" when the store data could not be had, "uptodate" when
        // isUpToDate accepts the running version, and otherwise the recommended version with
        // release notes in uri and installation instructions in uri2.
        if (recommendedVersion.isDataUnavailable())
        {
            recommendedVersionWrapper.setValue("unavailable");
        }
        else if (recommendedVersion.isUpToDate(version))
        {
            recommendedVersionWrapper.setValue("uptodate");
        }
        else
        {
            recommendedVersionWrapper.setValue(recommendedVersion.getVersion());
            recommendedVersionWrapper.setUri(recommendedVersion.getReleaseNotesURI());
            recommendedVersionWrapper.setUri2(recommendedVersion.getInstallationInstructionsURI());
        }
        recommendedVersionWrapper.setName("application-recommendedVersion");
        completeResult.add(recommendedVersionWrapper);

        PreferenceWrapperV1 lastUpdatedWrapper = new PreferenceWrapperV1();
        // Follows the same availability flag, so both entries read "unavailable" together.
        // Otherwise LocalizedCalendar renders the last check time.
        if (recommendedVersion.isDataUnavailable())
        {
            lastUpdatedWrapper.setValue("unavailable");
        }
        else
        {
            LocalizedCalendar localizedCalendar = new LocalizedCalendar(recommendedVersion.getLastChecked());
            lastUpdatedWrapper.setValue(localizedCalendar.getLocalizedDatetime());
        }
        lastUpdatedWrapper.setName("application-versionLastChecked");
        completeResult.add(lastUpdatedWrapper);
    }

    /**
     * Get the *DEFAULT* preferences.
     *
     * @return Response
     * @throws BaseException
     */
    @Path("/defaultpreferences")
    @GET
    @Produces("application/json;charset=UTF-8")
    public Response getDefaultPreferences(@Context UriInfo uriInfo) throws BaseException
    {
        // Passing null makes every entry a fresh default with a negative id and both default flags
        // set, plus any examples.
        Collection<PreferenceWrapperV1> completeResult = mergeInDefaults(null);
        if (completeResult == null)
            return okResponse(Collections.emptyList());

        if (completeResult.size() == 0)
            return okResponse(Collections.emptyList());

        List<PreferenceWrapperV1> sortedList = new ArrayList<PreferenceWrapperV1>(completeResult);
        Collections.sort(sortedList);
        return buildResponse(sortedList, PreferenceWrapperV1.class, uriInfo);
    }

    // we allow the preferences to have examples.
    private Collection<PreferenceWrapperV1> mergeInExamples(Collection<PreferenceWrapperV1> prefs)
    {

        // Each example name is matched against one preference at most, the first with that name.
        // Its example list is replaced by a new one holding every example, with the example key as
        // value and the mapped text as exampleResult.
        Set<String> exampleNames = ExamplePreferences.getExamplePreferences().keySet();
        for (String name : exampleNames)
        {
            for (PreferenceWrapperV1 preferenceWrapperV1 : prefs)
            {
                if (preferenceWrapperV1.getName().equals(name))
                {
                    ConcurrentMap<String, String> examples = ExamplePreferences
                            .getExamplePreferences().get(name);
                    List<PreferenceExampleWrapperV1> newExamples = new ArrayList<PreferenceExampleWrapperV1>();
                    // The list is attached before it is filled. Because these are the same wrapper
                    // objects the caller passed in, stored preferences reached through
                    // mergeInDefaults also carry the examples afterwards.
                    preferenceWrapperV1.setExampleValues(newExamples);
                    for (Map.Entry<String, String> example : examples.entrySet())
                    {
                        PreferenceExampleWrapperV1 prefExample = new PreferenceExampleWrapperV1();
                        prefExample.setExampleResult(example.getValue());
                        prefExample.setValue(example.getKey());
                        newExamples.add(prefExample);
                    }
                    break;
                }
            }

        }
        return prefs;

    }

    // This is the workhorse for merging in the default preferences -- AND the
    // examples.
    // It *creates* the representation that will be handed to the UI for the
    // preferences.
    private Collection<PreferenceWrapperV1> mergeInDefaults(Map<Integer, PreferenceWrapperV1> userPrefs)
    {

        // A new map is filled so the caller's map gains no synthetic entries. But putAll copies
        // references, so the default flags set below land on the stored wrappers themselves.
        ConcurrentMap<Integer, PreferenceWrapperV1> rtn = new ConcurrentHashMap<Integer, PreferenceWrapperV1>();
        if (userPrefs != null)
            rtn.putAll(userPrefs);
        Set<String> defaultNames = DefaultPreferences.getDefaultPreferences().keySet();

        boolean userdefined = false;
        // For each default name, the inner loop scans all collected preferences; with d defaults
        // and p preferences that is up to d times p name comparisons.
        for (String name : defaultNames)
        {
            userdefined = false;
            for (PreferenceWrapperV1 preferenceWrapperV1 : rtn.values())
            {
                if (preferenceWrapperV1.getName().equals(name))
                {
                    preferenceWrapperV1.setHasDefault(true);
                    // Example: default "10" and stored value "10" set isDefaultValue to true; a
                    // stored "20" sets it to false. hasDefault is true in both cases.
                    if (DefaultPreferences.getDefaultPreferences().get(name).equals(preferenceWrapperV1.getValue()))
                    {
                        preferenceWrapperV1.setIsDefaultValue(true);
                    }
                    else
                    {
                        preferenceWrapperV1.setIsDefaultValue(false);
                    }
                    userdefined = true;
                    break;
                }
            }
            if (!userdefined)
            {
                // A missing default becomes a new wrapper under a negated fresh id: if generateId
                // returns 12, the wrapper sits at -12, apart from the non-negative ids of stored
                // preferences. These synthetic entries are not saved by this method.
                PreferenceWrapperV1 pw = new PreferenceWrapperV1();
                pw.setHasDefault(true);
                pw.setName(name);
                pw.setValue(DefaultPreferences.getDefaultPreferences().get(name));
                pw.setIsDefaultValue(true);
                rtn.put(-generateId(), pw);
            }
        }

        // What is returned is a live view of the local map's values, already given its examples.
        return mergeInExamples(rtn.values());
    }

    // Marks the user's preferences that have a default and adds the missing
    // default preferences to the given map (creating it if needed).
    private ConcurrentMap<Integer, PreferenceWrapperV1> setDefaults(ConcurrentMap<Integer, PreferenceWrapperV1> userPrefs)
    {
        // Unlike mergeInDefaults, this works on the given map itself and sets only hasDefault.
        // isDefaultValue stays unset on both matched and added entries.
        Set<String> defaultNames = DefaultPreferences.getDefaultPreferences().keySet();
        for (String name : defaultNames)
        {
            boolean userdefined = false;
            if (userPrefs != null)
            {
                for (PreferenceWrapperV1 preferenceWrapperV1 : userPrefs.values())
                {
                    if (preferenceWrapperV1.getName().equals(name))
                    {
                        preferenceWrapperV1.setHasDefault(true);
                        userdefined = true;
                        break;
                    }
                }
            }
            if (!userdefined)
            {
                PreferenceWrapperV1 pw = new PreferenceWrapperV1();
                pw.setHasDefault(true);
                pw.setName(name);
                pw.setValue(DefaultPreferences.getDefaultPreferences().get(name));
                // The map is created only when a default has to be added, so with no defaults and
                // a null input the method returns null.
                if (userPrefs == null)
                    userPrefs = new ConcurrentHashMap<Integer, PreferenceWrapperV1>();
                // Negated ids as in mergeInDefaults, but here the entries go into the map
                // massUpdate stores for the user, so they are saved with the next save.
                userPrefs.put(-generateId(), pw);
            }

        }
        return userPrefs;
    }

    @Path("/{userid}/{domain}/preferences/{preferenceID}")
    @DELETE
    public Response delete(@PathParam("userid") String userid, @PathParam("domain") String domain,
            @PathParam("preferenceID") Integer preference) throws BaseException
    {
        // Same backslash join as the other domain variants.
        return delete(userid + "\\" + domain, preference);
    }

    @Path("/{userid}/preferences/{preferenceID}")
    @DELETE
    public Response delete(@PathParam("userid") String userid, @PathParam("preferenceID") Integer preference)
            throws BaseException
    {
        try
        {
            userid = URLDecoder.decode(userid, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new BaseException(e);
        }
        // Reads allPrefs directly with the decoded id. Unlike the read paths, there is no second
        // lookup through decode, so the key must match exactly.
        ConcurrentMap<Integer, PreferenceWrapperV1> userPrefs = allPrefs.get(userid);
        if (userPrefs == null)
            return statusResponse(Response.Status.NOT_FOUND);
        // remove both checks that the id exists and deletes it in one step. A null result means
        // nothing was stored under that id.
        PreferenceWrapperV1 pref = userPrefs.remove(preference);
        if (pref == null)
            return statusResponse(Response.Status.NOT_FOUND);
        userPrefs.remove(preference);
        // The file is rewritten before listeners are notified, so it already holds the change when
        // they run.
        save();
        PreferenceChangeNotifier.notifyListeners(userid);
        return statusResponse(Response.Status.NO_CONTENT);
    }

    @Path("/{userid}/{domain}/preferences/")
    @DELETE
    public Response delete(@PathParam("userid") String userid, @PathParam("domain") String domain) throws BaseException
    {
        return delete(userid + "\\" + domain);
    }

    @Path("/{userid}/preferences/")
    @DELETE
    public Response delete(@PathParam("userid") String userid) throws BaseException
    {
        try
        {
            userid = URLDecoder.decode(userid, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new BaseException(e);
        }
        ConcurrentMap<Integer, PreferenceWrapperV1> userPrefs = allPrefs.get(userid);
        if (userPrefs == null)
            return statusResponse(Response.Status.NOT_FOUND);
        // Drops every stored preference of the user at once. Defaults still show in later
        // listings, because they are merged in on read.
        allPrefs.remove(userid);
        save();
        PreferenceChangeNotifier.notifyListeners(userid);
        return statusResponse(Response.Status.NO_CONTENT);
    }

    /**
     * Takes in a set full of preferences and UPDATES them as needed.
     *
     * @param userid
     * @param domain
     * @param prefs
     */
    @Path("/{userid}/{domain}/preferencesX")
    @PUT
    @Consumes("application/json;charset=UTF-8")
    @Produces("application/json;charset=UTF-8")
    @RegisterLinkRelation("massupdate")
    public Response massUpdate(@HeaderParam("X-API-Version") String apiVersion,
            @HeaderParam("Authorization") String sessionToken, @Context UriInfo uriInfo,
            @PathParam("userid") String userid, @PathParam("domain") String domain, Collection<PreferenceWrapperV1> prefs)
            throws BaseException
    {
        // Same backslash join as the other domain variants.
        return massUpdate(apiVersion, sessionToken, uriInfo, userid + "\\" + domain, prefs);
    }

    /**
     * Takes in a set full of preferences and UPDATES them as needed.
     *
     * @param userid
     * @param prefs
     * @throws BaseException
     */
    @Path("/{userid}/preferencesX")
    @PUT
    @Consumes("application/json;charset=UTF-8")
    @Produces("application/json;charset=UTF-8")
    @RegisterLinkRelation("massupdate")
    public Response massUpdate(@HeaderParam("X-API-Version") String apiVersion,
            @HeaderParam("Authorization") String sessionToken, @Context UriInfo uriInfo,
            @PathParam("userid") String userid, Collection<PreferenceWrapperV1> prefs) throws BaseException
    {
        try
        {
            userid = URLDecoder.decode(userid, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new BaseException(e);
        }
        // Global preferences live under GLOBALLABEL in the same store and are fetched once here.
        // The default map is used later to refresh isDefaultValue on updated entries.
        ConcurrentMap<Integer, PreferenceWrapperV1> userPrefs = allPrefs.get(userid);
        ConcurrentMap<Integer, PreferenceWrapperV1> globalPrefs = allPrefs.get(PreferencesRestV1.GLOBALLABEL);
        ConcurrentMap<String, String> defaultProps = DefaultPreferences.getDefaultPreferences();
        boolean isMenuItemChanged = false;

        // A user seen for the first time is created with every default added. The name lookups
        // below then find those default entries and update them in place instead of adding second
        // entries with the same names.
        if (userPrefs == null)
        {
            userPrefs = setDefaults(getUserPrefs(userid));
            allPrefs.put(userid, userPrefs);
        }

        // If running on SP, import the web server certificate sent in the
        // first certificate sign request preference
        if (TPDSPPlatform.isRunningOnSP())
        {
            // Only the first preference named application-certSignRequestKey is acted on. The
            // break after it ends the search whether or not anything was imported.
            for (PreferenceWrapperV1 wrapper : prefs)
            {
                String prefName = wrapper.getName();
                if (prefName != null && prefName.equals("application-certSignRequestKey"))
                {
                    String serverCertificate = null;
                    String caCertificate = null;
                    Set<X509Certificate> trustedRootCerts = new HashSet<>();
                    Set<X509Certificate> intermediateCerts = new HashSet<>();
                    int counter = 0;
                    WebServerKeyStoreManager ws = null;
                    ws = new WebServerKeyStoreManager();
                    try
                    {
                        // Only the administrator may change the certificate, as on the read path
                        String user = SessionCommunicator.getSessionUserName(uriInfo.getBaseUri(), sessionToken);
                        // The admin test matches the read path. A non-admin caller fails here,
                        // before the key store is touched, and ends in the 403 error below.
                        if (!SPUsers.ADMIN.getName().equalsIgnoreCase(user))
                        {
                            throw new Exception("No access permission for '" + user + "'");
                        }
                        JsonActionParameters jsonParam = new JsonActionParameters();

                        String value = wrapper.getValue();
                        // The value SELF_SIGNED asks for a new self-signed certificate and removes
                        // the root entry. Any other non-empty value is treated as certificate text
                        // holding the server certificate and optional CA certificates, and an
                        // empty value does nothing.
                        if (value.equals("SELF_SIGNED"))
                        {
                            // Generate New Certificate & Delete previous
                            // backup certificates from keystore
                            ws.generateSelfSignedCertificate();
                            ws.deleteCertificate("root");
                        }
                        else
                        {
                            String certificateData = wrapper.getValue();
                            if (!"".equals(certificateData))
                            {
                                // splitCertificates separates the server certificate from the CA
                                // ones. Taking the server entry out leaves only CA data, so a
                                // non-empty map afterwards means a chain was supplied.
                                HashMap<String, Object> certificatesMap = CSRUtils.getInstance().splitCertificates(
                                        certificateData);

                                if (certificatesMap.get("server_certificate") != null)
                                {
                                    serverCertificate = (String) certificatesMap.remove("server_certificate");

                                }
                                // Set even when the split found no server certificate, in which
                                // case the parameter carries null.
                                jsonParam.setParameters("certificateData", serverCertificate);

                                if (!certificatesMap.isEmpty())
                                {
                                    String caCert;
                                    Set<X509Certificate> additionalCerts = new HashSet<>();
                                    // Each CA certificate is parsed and sorted: one that
                                    // verifyCertAuthority accepts counts as a trusted root, and
                                    // the rest count as intermediates. More than one root is
                                    // refused.
                                    Set caCertSet = (Set) certificatesMap.get("ca_certificate");
                                    // verify the certificate data
                                    X509Certificate parsedServerCert = (X509Certificate) ws.parseCertificate(serverCertificate);
                                    for (Object caCertObject : caCertSet)
                                    {
                                        caCert = (String) caCertObject;
                                        additionalCerts.add((X509Certificate) ws.parseCertificate(caCert));
                                    }
                                    for (X509Certificate additionalCert : additionalCerts)
                                    {
                                        boolean isCertAuthority = CSRUtils.getInstance().verifyCertAuthority(additionalCert, null);
                                        if (isCertAuthority)
                                        {
                                            trustedRootCerts.add(additionalCert);
                                        }
                                        else
                                        {
                                            intermediateCerts.add(additionalCert);
                                        }

                                    }
                                    if (trustedRootCerts.size() > 1)
                                    {
                                        throw new Exception("Multiple root CA certificates are not allowed");
                                    }
                                    // Only a non-null result is logged here. Nothing below uses
                                    // the returned path; the chain order comes from
                                    // getOrderOfCAChain instead.
                                    PKIXCertPathBuilderResult verifiedCertChain = CSRUtils.getInstance()
                                            .verifyCertificate(parsedServerCert, trustedRootCerts, intermediateCerts);
                                    if (verifiedCertChain != null)
                                    {
                                        logger.info("Certificate authority chain successfully validated");
                                    }
                                    // getOrderOfCAChain gives alias to certificate-text pairs.
                                    // Each pair becomes a CertificateSetWrapperV1, and the list
                                    // goes out as authorityChain alongside certificateData.
                                    Map<String, String> certificatesChainMap = CSRUtils.getInstance().getOrderOfCAChain(
                                            trustedRootCerts, intermediateCerts);
                                    ArrayList arrList = new ArrayList();
                                    for (Map.Entry<String, String> entry : certificatesChainMap.entrySet())
                                    {
                                        CertificateSetWrapperV1 certWrapper = new CertificateSetWrapperV1();
                                        certWrapper.setAlias(entry.getKey());
                                        certWrapper.setCertificateData(entry.getValue());
                                        arrList.add(certWrapper);
                                    }
                                    jsonParam.setParameters("authorityChain", arrList);

                                }
                                // Store the Certificate in keystore
                                getCertificateLogic(apiVersion).importWebServerCertificate(uriInfo.getBaseUri(), sessionToken,
                                        jsonParam);

                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        // Every failure in the import, including the permission check, becomes a
                        // 403 carrying the key store alias and the underlying message.
                        throw new BaseException("Failed to store certificate", 403, ex)
                                .setExtendedErrorMessage("Certificate.certificateStore", ws.getEntryAlias(), ex.getMessage());
                    }
                    break;
                }
            }
        }

        ConcurrentMap<Integer, PreferenceWrapperV1> existingPreferences = null;
        // SMTP authentication as this update sets it, else as stored
        PreferenceWrapperV1 storedAuth = userPrefs.get(getPrefIdByName(userPrefs, "sr-scheduledreports-smtpauthentication"));
        String smtpAuth = storedAuth == null ? "" : storedAuth.getValue();
        // The whole request is scanned first, so the password rule below sees this request's
        // authentication setting even if it comes later in the collection. A password followed by
        // smtpauthentication=true is still locked away.
        for (PreferenceWrapperV1 newPref : prefs)
        {
            if ("sr-scheduledreports-smtpauthentication".equals(newPref.getName()))
                smtpAuth = newPref.getValue();
        }
        for (PreferenceWrapperV1 newPref : prefs)
        {
            String prefName = newPref.getName();
            String prefValue = newPref.getValue();
            if ((!prefValue.equals(userPrefs.get(prefName))) && !prefName.equals("application-certSignRequestKey"))
            {
                // The certificate key is never stored as a preference; it only drives the import
                // above.
                if (prefName.equals("sr-scheduledreports-smtppassword"))
                {
                    // With authentication on, the password goes to CredentialUtils under the user
                    // id and the value is cleared. The empty value then takes the removal branch,
                    // so the password never reaches the preferences file. With authentication off,
                    // it is stored like any other value.
                    if (smtpAuth.equals("true"))
                    {
                        try
                        {
                            // userid, value
                            CredentialUtils.LockBoxSmtpPassword(userid, prefValue);
                            prefValue = "";
                        }
                        catch (Exception ex)
                        {
                            // The cause is not attached; only the Foundation.0066 key reaches the
                            // client.
                            throw new BaseException("Unable to save credentials.").setExtendedErrorMessage("Foundation.0066");
                        }
                    }
                }

                // Names starting with GLOBALLABEL go to the shared map, which is created and
                // registered on first use. One user's update therefore changes what every user
                // sees.
                if (prefName.startsWith(GLOBALLABEL))
                {
                    if (globalPrefs == null)
                    {
                        globalPrefs = new ConcurrentHashMap<Integer, PreferenceWrapperV1>();
                        allPrefs.put(PreferencesRestV1.GLOBALLABEL, globalPrefs);
                    }
                    existingPreferences = globalPrefs;
                }
                else
                {
                    existingPreferences = userPrefs;
                }
                int idx = getPrefIdByName(existingPreferences, prefName);
                // An empty value deletes the entry. If the name was absent, idx is
                // Integer.MIN_VALUE and remove changes nothing.
                if (prefValue.length() == 0)
                {
                    existingPreferences.remove(idx);
                    continue;
                }
                PreferenceWrapperV1 existingPref = existingPreferences.get(idx);
                if (existingPref != null)
                {
                    // For a name containing mainmenu, isMenuItemChanged becomes true when the
                    // stored value differs from the new one; other names never change the flag.
                    // The flag is what the response reports.
                    for (PreferenceWrapperV1 preferenceWrapperV1 : existingPreferences.values())
                    {
                        if (prefName.contains("mainmenu"))
                        {
                            if (preferenceWrapperV1.getName().equals(prefName)
                                    && (!preferenceWrapperV1.getValue().equals(prefValue)))
                            {
                                isMenuItemChanged = true;
                            }
                        }
                    }
                    // The stored wrapper is updated in place and keeps its id and URI, and the
                    // incoming wrapper is discarded.
                    existingPref.setValue(prefValue);
                    if (existingPref.isHasDefault())
                    {
                        // Only entries already marked hasDefault get isDefaultValue recomputed.
                        // With default 10, a new value 10 gives true and 20 gives false.
                        if (defaultProps.get(prefName) != null && defaultProps.get(prefName).equals(prefValue))
                        {
                            existingPref.setIsDefaultValue(true);
                        }
                        else
                        {
                            existingPref.setIsDefaultValue(false);
                        }
                    }
                    continue;
                }
                else
                {
                    // A name not yet present is stored as the incoming wrapper itself, under a
                    // fresh id, with a URI built from the request's scheme and authority. Global
                    // preferences get GLOBALLABEL in that path instead of the user id.
                    Integer myid = generateId();
                    URI uri = uriInfo.getRequestUri();
                    newPref.setUri(uri.getScheme() + "://" + uri.getAuthority() + "/foundation/REST/preferencesservice/"
                            + encode(prefName.startsWith(GLOBALLABEL) ? GLOBALLABEL : userid) + "/preferences/" + myid);
                    existingPreferences.put(myid, newPref);
                }
            }
        }
        // The response is not the updated preferences but a bare wrapper carrying only the
        // menu-change flag.
        PreferenceWrapperV1 preferenceWrapper = new PreferenceWrapperV1();
        preferenceWrapper.setMenuItemChanged(isMenuItemChanged);
        // One save and one notification cover every change in the request. Listeners are told
        // about this user even when only global preferences changed.
        save();
        PreferenceChangeNotifier.notifyListeners(userid);
        return okResponse(preferenceWrapper);
    }

    private int getPrefIdByName(ConcurrentMap<Integer, PreferenceWrapperV1> prefs, String name)
    {
        // Linear scan that returns the first id whose name matches. Integer.MIN_VALUE marks "not
        // found", and callers pass it straight to get or remove, getting null or no change.
        Set<Integer> ids = prefs.keySet();
        for (Integer prefId : ids)
        {
            PreferenceWrapperV1 p = prefs.get(prefId);
            if (p.getName().equals(name))
            {
                return prefId;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Remote Interface used to update a single preference for a single user
     * given the id.
     *
     * @param userid
     * @param domain
     * @param preference
     * @param pref
     * @return Response
     * @throws BaseException If a problem happened finding/loading/interating
     */
    @Path("/{userid}/{domain}/preferences/{preferenceID}")
    @PUT
    @Consumes("application/json;charset=UTF-8")
    @Produces("application/json;charset=UTF-8")
    public Response update(@PathParam("userid") String userid, @PathParam("domain") String domain,
            @PathParam("preferenceID") Integer preference, PreferenceWrapperV1 pref) throws BaseException
    {
        // Same backslash join as the other domain variants.
        return update(userid + "\\" + domain, preference, pref);
    }

    /**
     * Remote Interface used to update a single preference for a single user
     * given the id.
     *
     * @param userid
     * @param preference
     * @param pref
     * @return Response
     * @throws BaseException If a problem happened finding/loading/interating
     */
    @Path("/{userid}/preferences/{preferenceID}")
    @PUT
    @Consumes("application/json;charset=UTF-8")
    @Produces("application/json;charset=UTF-8")
    public Response update(@PathParam("userid") String userid, @PathParam("preferenceID") Integer preference,
            PreferenceWrapperV1 pref) throws BaseException
    {
        try
        {
            userid = URLDecoder.decode(userid, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new BaseException(e);
        }
        // Tests for weirdness in the input.
        if ((pref.getName() == null) || (pref.getName().equals("")))
            return customError(Response.Status.BAD_REQUEST.getStatusCode(), Response.Status.Family.CLIENT_ERROR,
                    "Preference name must be non-null and non-empty" + pref.getName());
        // Only null is refused; an empty value is accepted and stored.
        if (pref.getValue() == null)
            return customError(Response.Status.BAD_REQUEST.getStatusCode(), Response.Status.Family.CLIENT_ERROR,
                    "Preference value must be non-null " + pref.getValue());

        // Test for inconsistencies in what is trying to be updated.
        ConcurrentMap<Integer, PreferenceWrapperV1> userPrefs = allPrefs.get(userid);
        if (userPrefs == null)
            return statusResponse(Response.Status.NOT_FOUND);
        PreferenceWrapperV1 preferenceWrapperV1 = userPrefs.get(preference);
        if (preferenceWrapperV1 == null)
            return statusResponse(Response.Status.NOT_FOUND);
        // The body's name must equal the stored name. The id finds the preference, but defaults
        // and examples attach by name.
        if (!preferenceWrapperV1.getName().equals(pref.getName()))
            return customError(Response.Status.BAD_REQUEST.getStatusCode(), Response.Status.Family.CLIENT_ERROR,
                    "Once a preference is created -- its name can not be changed" + pref.getName() + "-->"
                            + preferenceWrapperV1.getName() + " not allowed");

        // Changes the value.
        preferenceWrapperV1.setValue(pref.getValue());
        // Saves whether the user has set that value to the default value from the
        // system defaults.
        if (preferenceWrapperV1.isHasDefault())
        {
            // The default is looked up by the body's name, which equals the stored name after the
            // check above.
            ConcurrentMap<String, String> defaultProps = DefaultPreferences.getDefaultPreferences();
            if (preferenceWrapperV1.getValue().equals(defaultProps.get(pref.getName())))
            {
                preferenceWrapperV1.setIsDefaultValue(true);
            }
            else
            {
                preferenceWrapperV1.setIsDefaultValue(false);
            }
        }
        save();
        PreferenceChangeNotifier.notifyListeners(userid);
        return okResponse(preferenceWrapperV1);
    }

    /**
     * Remote Interface used to create a single preference for a single user
     * given the id.
     *
     * @param userid
     * @param domain
     * @param pref
     *            Preference being created.
     * @return Response
     * @throws MalformedURLException
     * @throws BaseException If a problem happened finding/loading/interating
     */
    @Path("/{userid}/{domain}/preferences")
    @POST
    @Consumes("application/json;charset=UTF-8")
    @Produces("application/json;charset=UTF-8")
    public Response create(@PathParam("userid") String userid, @PathParam("domain") String domain, PreferenceWrapperV1 pref,
            @Context UriInfo uriInfo) throws MalformedURLException, BaseException
    {
        return create(userid + "\\" + domain, pref, uriInfo);
    }

    /**
     * Remote Interface used to create a single preference for a single user
     * given the id.
     *
     * @param userid
     * @param pref Preference being created.
     * @return Response
     * @throws MalformedURLException
     * @throws BaseException If a problem happened finding/loading/interating
     */
    @Path("/{userid}/preferences")
    @POST
    @Consumes("application/json;charset=UTF-8")
    @Produces("application/json;charset=UTF-8")
    public Response create(@PathParam("userid") String userid, PreferenceWrapperV1 pref, @Context UriInfo uriInfo)
            throws MalformedURLException, BaseException
    {
        try
        {
            userid = URLDecoder.decode(userid, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            throw new BaseException(e);
        }

        // Checks for names and values.
        if ((pref.getName() == null) || (pref.getName().equals("")))
            return customError(Response.Status.BAD_REQUEST.getStatusCode(), Response.Status.Family.CLIENT_ERROR,
                    "Preference name must be non-null and non-empty" + pref.getName());
        // Spaces in names are refused only here, on create. update cannot change names, and
        // massUpdate makes no such check.
        if (pref.getName().contains(" "))
            return customError(Response.Status.BAD_REQUEST.getStatusCode(), Response.Status.Family.CLIENT_ERROR,
                    "Preference names can not contain spaces" + pref.getName());
        // Despite the message, only null is refused; an empty value is stored.
        if ((pref.getValue() == null))
            return customError(Response.Status.BAD_REQUEST.getStatusCode(), Response.Status.Family.CLIENT_ERROR,
                    "Preference value must be non-null and non-empty " + pref.getValue());
        // A first-time user gets an empty map, without the defaults massUpdate adds for new users.
        ConcurrentMap<Integer, PreferenceWrapperV1> userPrefs = allPrefs.get(userid);
        if (userPrefs == null)
        {
            userPrefs = new ConcurrentHashMap<Integer, PreferenceWrapperV1>();
            allPrefs.put(userid, userPrefs);
        }
        // Rejects a name that already exists for this user.
        for (PreferenceWrapperV1 preferenceWrapperV1 : userPrefs.values())
        {
            // The check covers only this user's stored entries. Global ones and merged defaults
            // are not checked, so a default name not yet stored can be created.
            if (preferenceWrapperV1.getName().equals(pref.getName()))
                return customError(Response.Status.CONFLICT.getStatusCode(), Response.Status.Family.CLIENT_ERROR,
                        "A preference with that name for that user already exists");
        }
        // Saves and notifies everyone.
        Integer myid = generateId();
        URI uri = uriInfo.getRequestUri();
        // The URI points at this service's single-preference path for the new id, so id 42 ends in
        // /preferences/42, with the user key passed through the inherited encode helper.
        pref.setUri(uri.getScheme() + "://" + uri.getAuthority() + "/foundation/REST/preferencesservice/" + encode(userid)
                + "/preferences/" + myid);
        userPrefs.put(myid, pref);
        save();
        PreferenceChangeNotifier.notifyListeners(userid);
        // Answered as created, with the location built from the request's absolute path and the
        // new id.
        return createdResponse(pref, uriInfo.getAbsolutePath().toString(), new String[] { myid.toString() });
    }

    @Path("/testemail")
    @GET
    @Produces("application/json;charset=UTF-8")
    public Response getTestEmailResponese(@Context UriInfo uriInfo, @QueryParam("smtpServer") String smtpServer,
            @QueryParam("smtpPort") String smtpPort, @QueryParam("smptUserName") String smtpUser,
            @HeaderParam("smtpPassword") String smtpPassword, @QueryParam("fromAddress") String fromAddress,
            @QueryParam("emailIds") String emailIds) throws BaseException
    {
        // The password arrives in a header while the other settings come as query parameters; all
        // go straight to the test sender.
        TestEmailWrapperV1 data = getTestEmailResponse(smtpServer, smtpPort, fromAddress, emailIds, smtpUser, smtpPassword);
        ObjectRepresentation<TestEmailWrapperV1> objectRepresentation = new ObjectRepresentation<TestEmailWrapperV1>(data,
                uriInfo);
        // A mail failure still gives an OK response, with the outcome in the wrapper's state and
        // message.
        return okResponse(objectRepresentation.getObject());
    }

    @Path("/testdirectoryaccess")
    @GET
    @Produces("application/json")
    public Response getTestDirectoryPathAccess(@Context UriInfo uriInfo,
            @QueryParam("directoryPath") String directoryPath) throws BaseException
    {
        // A directory that cannot be reached still gives an OK response with a FAILED state; only
        // an exception during the check ends in an error.
        SharedDirectoryWrapper data = getTestDirectoryResponse(directoryPath);
        ObjectRepresentation<SharedDirectoryWrapper> objectRepresentation = new ObjectRepresentation(data, uriInfo);
        return okResponse(objectRepresentation.getObject());
    }

    private ConcurrentMap<Integer, PreferenceWrapperV1> getUserPrefs(String userid)
    {
        // Tries the id exactly as given, then the inherited decode of it, so an escaped and a
        // plain key find the same user. Returns null when neither exists.
        ConcurrentMap<Integer, PreferenceWrapperV1> rtn = allPrefs.get(userid);
        if (rtn == null)
            rtn = allPrefs.get(decode(userid));
        return rtn;
    }

    /**
     * Saves the model of the world to file (a potentially lengthy operation.)
     */
    @SuppressWarnings("resource")
    private static synchronized void save()
    {
        // The whole store is written on every change, and the class lock keeps two saves from
        // writing to the file at the same time.
        File f = ServerConfig.getDataFile(PREFERENCESFILE);
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));)
        {
            oos.writeObject(allPrefs);
            oos.close();
        }
        catch (IOException e)
        {
            // Write failures reach the calling request as unchecked exceptions. The in-memory
            // change made before the save stays in place.
            throw new RuntimeException(e);
        }
    }

    /**
     * Loads the model of the world from file (a potentially lengthy operation.)
     */

    private static synchronized void load()
    {
        load(ServerConfig.getDataFile(PREFERENCESFILE));
    }

    /**
     * Loads the model of the world from file (a potentially lengthy operation.)
     */
    @SuppressWarnings("unchecked")
    private static synchronized void load(File f)
    {
        // Already loaded...no big deal.
        if (allPrefs != null)
        {
            return;
        }

        // No file yet? Just start fresh.
        if (!f.exists())
        {
            allPrefs = new ConcurrentHashMap<String, ConcurrentMap<Integer, PreferenceWrapperV1>>();
            return;
        }

        // Normal load path
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));)
        {
            // Two stored shapes are read. A plain HashMap of HashMaps is copied into concurrent
            // maps user by user, and a concurrent map is used as is; anything else stops the load.
            Object o = ois.readObject();
            if (o instanceof HashMap<?, ?>)
            {
                allPrefs = new ConcurrentHashMap<String, ConcurrentMap<Integer, PreferenceWrapperV1>>();
                @SuppressWarnings("rawtypes")
                HashMap theMap = (HashMap) o;
                for (Object key : theMap.keySet())
                {
                    String user = (String) key;
                    HashMap singleMap = (HashMap) theMap.get(user);
                    allPrefs.put(user, new ConcurrentHashMap<Integer, PreferenceWrapperV1>(singleMap));
                }
            }
            else if (o instanceof ConcurrentMap<?, ?>)
            {
                // The cast expects the concrete ConcurrentHashMap class that save writes.
                allPrefs = (ConcurrentHashMap<String, ConcurrentMap<Integer, PreferenceWrapperV1>>) o;
            }
            else
            {
                throw new UnsupportedOperationException("Unsupported data type [" + o.getClass().getSimpleName() + "] in "
                        + f.getAbsolutePath());
            }
        }
        catch (ClassNotFoundException | IOException e)
        {
            // A read or class-loading failure in readObject happens before allPrefs is set, so it
            // stays null and a later load tries again.
            throw new RuntimeException(e);
        }
        // New ids follow the stored ones (defaults are listed under negated ids)
        for (ConcurrentMap<Integer, PreferenceWrapperV1> userPrefs : allPrefs.values())
        {
            for (Integer storedId : userPrefs.keySet())
            {
                // Math.abs folds negated default ids back in: stored ids 3 and -7 raise gid to 8,
                // so new ids are larger than both.
                gid = Math.max(gid, Math.abs(storedId) + 1);
            }
        }
    }

    /**
     * Erases the preferences file.
     */
    static void erasePreferencesFile()
    {
        // Only the file is deleted. The in-memory store stays as it is, and the next save writes
        // it back.
        File f = ServerConfig.getDataFile(PREFERENCESFILE);
        f.delete();
    }

    public TestEmailWrapperV1 getTestEmailResponse(String smtpServer, String smtpPort, String from, String emailIds,
            String smtpUser, String smtpPassword) throws BaseException
    {
        String subject = "SSMC Test email";
        String detailMessage = "";
        OverallState overallState = OverallState.NORMAL;

        String localizedMessage;

        try
        {
            if (from == null || from.isEmpty())
            {
                // A missing sender falls back to the sr.fromAddress server setting, with a
                // built-in address when that setting is unset.
                from = ServerConfig.getValue("sr.fromAddress", "sr@example.com");
            }

            // Recipients are split on commas without trimming, so "a,b" gives two addresses. A
            // null emailIds throws here and ends in the generic failure below.
            EmailUtils.sendEmail(smtpServer, smtpPort, from, Arrays.asList(emailIds.split(",")), subject, null,
                    smtpUser, smtpPassword);
            localizedMessage = MessageRegistryStore.INSTANCE.getLocalizedMessage("Foundation.message.0001", null,
                    "Successfully sent test email");
        }
        catch (MessagingException me)
        {
            int errorCode = 0;
            // The SMTP reply code is taken only from a nested SMTPAddressFailedException.
            // Otherwise it stays 0 and the default message is used.
            if ((me.getNextException() != null) && (me.getNextException() instanceof SMTPAddressFailedException))
            {
                errorCode = ((SMTPAddressFailedException) me.getNextException()).getReturnCode();
            }
            // 550 maps to "recipient unknown" and 530 to "authentication failed", each with its
            // own message key; every other code shares Foundation.0047.
            switch (errorCode)
            {
            case 550:
                localizedMessage = MessageRegistryStore.INSTANCE.getLocalizedMessage("Foundation.0065", null,
                        "Recipient unknown.");
                break;
            case 530:
                localizedMessage = MessageRegistryStore.INSTANCE.getLocalizedMessage("Foundation.0066", null,
                        "Authentication failed.");
                break;
            default:
                localizedMessage = MessageRegistryStore.INSTANCE.getLocalizedMessage("Foundation.0047", null,
                        "Unable to send test email. Please check the configuration or credentials.");
            }
            // Mail errors are reported as a FAILED state, not as an exception. Any other error
            // throws BaseException with Foundation.0047.
            overallState = OverallState.FAILED;
        }
        catch (Exception e)
        {
            throw new BaseException("Unable to send test email. Please check the configuration or credentials.")
                    .setExtendedErrorMessage("Foundation.0047");
        }
        TestEmailWrapperV1 testEmailWrapper = new TestEmailWrapperV1();
        testEmailWrapper.setTestEmailRespone(localizedMessage);
        testEmailWrapper.setState(overallState);
        return testEmailWrapper;
    }

    public SharedDirectoryWrapper getTestDirectoryResponse(String directory) throws BaseException
    {

        OverallState overallState = OverallState.NORMAL;
        Boolean hasDirectoryAccess = false;
        String localizedMessage;
        try
        {
            // A false result and an exception are handled apart: false gives a FAILED state with
            // the Foundation.0060 text, while an exception throws with the same key.
            hasDirectoryAccess = SharedDirectoryUtils.checkAccessToDirectory(directory);
            if (hasDirectoryAccess)
            {
                localizedMessage = MessageRegistryStore.INSTANCE.getLocalizedMessage("Foundation.message.0002", null,
                        "User can access directory path");
            }
            else
            {
                overallState = OverallState.FAILED;
                localizedMessage = MessageRegistryStore.INSTANCE.getLocalizedMessage("Foundation.0060", null,
                        "Unable to access directory path.");
            }

        }
        catch (Exception e)
        {
            throw new BaseException("Unable to access directory path.").setExtendedErrorMessage("Foundation.0060");
        }

        SharedDirectoryWrapper testDirectory = new SharedDirectoryWrapper();
        testDirectory.setState(overallState);
        testDirectory.setTestDirectoryResponse(localizedMessage);
        return testDirectory;
    }

}
