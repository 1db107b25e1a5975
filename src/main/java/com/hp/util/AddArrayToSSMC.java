package com.hp.util;

import com.google.common.base.Stopwatch;
import com.hp.tpd.share.BaseException;
import com.hp.tpd.share.logger.Logger;
import com.hp.tpd.share.resteasy.filters.ClientSessionData;
import com.hp.tpd.share.resteasy.filters.ClientSessionDataStore;
import com.hp.tpd.share.web.WebTargetHelper;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.json.JSONObject;

/**
 * Add a 3PAR array to local SSMC
 *
 * 1st arg - adminuser
 * 2nd arg - admin password
 *
 * 5 args specified - 3par array address, 3par username, 3par password, 3paraddress to CLI /pull version string and another CLI Call for verification
 * (to determine if array contains dev Build)
 */
public class AddArrayToSSMC {

    final static String credentialsURI = "https://localhost:8443/foundation/REST/trustedservice/credentials/";
    static String arrayAddress = "203.0.113.52";//default value
    final static String input3par = "{\"systemAddress\": \"" + arrayAddress + "\", \"username\" : \"3paradm\", \"password\" : \"PASSWORD_PLACEHOLDER\",  \"connect\":1,  \"secure\" : 0,  \"save\":1 }";
    final static String inputArrayTemplate = "{\"systemAddress\": %s, \"username\" : %s, \"password\" : %s,  \"connect\":1,  \"secure\" : 1,  \"save\":1 }";

    static {
        System.setProperty("log4j.configurationFile", "junit_log4j2.properties");
    }

    private static Logger logger = Logger.getLogger(AddArrayToSSMC.class);

    public static void main(String[] args)
    {
        try {

            if (args == null ||  (args.length != 2 && args.length != 5)) {
                System.err.println("Usage:  AddSystemToSSMC adminUser adminPass arrayAddress arrayUser arrayPass");
                System.exit(2);
            }
            String user = args[0];
            String pass = args[1];

            // the dev build check needs the array credentials, which only come with 5 args
            if (args.length == 5)
            {
                String arrayname = args[2];
                String arrayUserName = args[3];
                String arrayPassword = args[4];

                String command = "showversion -b";

                if (verifyArrayContainsDevBuild(arrayname, arrayUserName, arrayPassword, command))
                {
                    System.err.println("** WARNING: Array - "+arrayname+" contains DEV Build . So skipping the array add");
                    System.exit(0);
                }
            }


            String arrayJson = input3par;
            if (args.length == 5)
            {
                arrayJson = String.format(inputArrayTemplate,
                        JSONObject.quote(args[2]), JSONObject.quote(args[3]), JSONObject.quote(args[4]));
                arrayAddress = args[2];
            }


            createLocalAdminUserIfNeeded(user, pass);
            String adminToken = createSessionToken(user, pass);

            // post the array addrress

            Response response = post(credentialsURI, adminToken, arrayJson);

            System.out.println("Adding Array " + arrayAddress + " to local SSMC results: " + response.getStatusInfo());
            String location = response.getLocation().toString();

            // GET the returned location until we get to the state connectionDetailState to be CONNECTION_DETAIL_CERT_VALIDATION_NEEDED

            String fingerprint = null;

            Stopwatch watch = Stopwatch.createStarted();
            String stateDescription = "";
            while (!stateDescription.equals("CONNECTION_DETAIL_CERT_VALIDATION_NEEDED") && watch.elapsed(TimeUnit.SECONDS) < 60) {
                System.out.println("stateDescription = " + stateDescription);
                response = get(location, adminToken);
                String json = response.readEntity(String.class);
                JSONObject jsonObject = new JSONObject(json);
                stateDescription = jsonObject.getString("connectionDetailState");
            }

            if (stateDescription.equals("CONNECTION_DETAIL_CERT_VALIDATION_NEEDED")) {

                // from the returned JSON get the cert finger print value

                response = get(location, adminToken);
                String credentialJson = response.readEntity(String.class);
                JSONObject credentialObject = new JSONObject(credentialJson);
                fingerprint = credentialObject.getString("certFingerprint");

                // add cert finger print and PUT the same URL and JSON again that was passed in the POST command

                String newJSON = addFingerprintValidationToJSON(arrayJson, fingerprint);
                System.out.println("\nValidated and calling PUT " + newJSON);
                response = put(location, adminToken, newJSON);


                watch = Stopwatch.createStarted();
                String state = "";
                while (!state.equals("CONNECTION_CONNECTED") && watch.elapsed(TimeUnit.SECONDS) < 60) {
                    System.out.println("state = " + state);
                    response = get(location, adminToken);
                    String json = response.readEntity(String.class);
                    JSONObject jsonObject = new JSONObject(json);
                    state = jsonObject.getString("connectionState");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * POST the admin user credential to foundation
     *
     * @param userName
     * @param password
     * @throws Exception
     */
    static public void createLocalAdminUserIfNeeded(String userName, String password) throws Exception {
        JsonFactory factory = new JsonFactory();
        StringWriter sw = new StringWriter();
        JsonGenerator jg = factory.createJsonGenerator(sw);

        jg.writeStartObject();
        jg.writeStringField("adminUsername", userName);
        jg.writeStringField("newPassword", password);
        jg.writeEndObject();

        jg.close();

        String url = "https://localhost:8443/foundation/REST/trustedservice/admincredentials";

        Response post = post(url, sw.toString());
        if (post.getStatus() == 409) {
            System.out.println("Local admin user already existed.");
        } else if (post.getStatus() != 204) {
            String s = post.readEntity(String.class);
            throw new Exception("Failed to create local admin user " + post.getStatus() + "\n\n\t" + s + "\n");
        }
    }

    /**
     * POST the user credentials 2 foundation to retrieve session token
     *
     * @param userName
     * @param password
     * @throws Exception
     */
    static public String createSessionToken(String userName, String password) throws Exception {
        JsonFactory factory = new JsonFactory();
        StringWriter sw = new StringWriter();
        JsonGenerator jg = factory.createJsonGenerator(sw);

        jg.writeStartObject();
        jg.writeStringField("username", userName);
        jg.writeStringField("password", password);
        jg.writeBooleanField("adminLogin", true);

        jg.writeEndObject();

        jg.close();

        String rootURI = "https://localhost:8443/foundation/REST/sessionservice/sessions";
        Response post = post(rootURI, sw.toString());
        if (post.getStatus() != 201) {
            String s = post.readEntity(String.class);
            throw new Exception("Failed to create session token " + post.getStatus() + "\n\n\t" + s + "\n");
        }
        String sessionTokenJson = post.readEntity(String.class);
        String sessionToken = parseTokenFromResponse(sessionTokenJson);
        System.out.println(" ");
        System.out.println("Token from json received");
        System.out.println(" ");

        if (sessionToken == null) {
            throw new Exception("Failed to create session token.  Got null");
        }

        return sessionToken;
    }

    /***
     * Lazy and quick way to parse the token from the JSON
     * @param json
     * @return
     */
    static private String parseTokenFromResponse(String json) {

        int idx = json.indexOf("\"Authorization\":\"");
        if (idx < 0) return null;
        String tmpToken = json.substring(idx + 17);
        int idx2 = tmpToken.indexOf("\"");
        tmpToken = tmpToken.substring(0, idx2);
        return tmpToken;

    }

    public static Response get(String url, String sessionToken) throws Exception {
        return getWebTarget(url)
                .request()
                .header("Authorization", sessionToken)
                .get();
    }

    public static Response put(String url, String sessionToken, String body) throws Exception {
        return getWebTarget(url)
                .request()
                .header("Authorization", sessionToken)
                .accept("application/json;charset=UTF-8")
                .put(Entity.json(body));
    }

    public static Response post(String url, String sessionToken, String body) throws Exception {
        return getWebTarget(url)
                .request()
                .header("Authorization", sessionToken)
                .accept("application/json;charset=UTF-8")
                .post(Entity.json(body));
    }


    private static Response post(String url, String body) throws Exception {
        return getWebTarget(url)
                .request()
                .accept("application/json;charset=UTF-8")
                .post(Entity.json(body));
    }


    private static String addFingerprintValidationToJSON(String inputJSON, String fingerprint) {
        String newJSON = null;
        newJSON = inputJSON.substring(0, inputJSON.lastIndexOf('}'));
        newJSON = newJSON + ", \"certFingerprint\" : \"" + fingerprint + "\", \"certValidated\" : 1 }";
        return newJSON;
    }


    /**
     * Executes the commands on an array terminal
     * One or more commands may be passed; each runs in its own shell channel
     * @param arrayName
     * @param userName
     * @param passwd
     * @param commands
     * @return the result as a string.
     */
    protected static String ExecuteCLI(String arrayName, String userName, String passwd, String... commands)
    {
        JSch jsch = new JSch();
        boolean debug = false;
        try {
            // Create a session by passing Username, hostname and port number
            int port = 22;
            Session session = jsch.getSession(userName, arrayName, port);

            // Set StrictHostKeyChecking property to no to avoid RSA key
            // confirmation
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            config.put("PreferredAuthentications", "password,keyboard-interactive");
            session.setConfig(config);

            // Set login Password
            session.setPassword(passwd);

            // Connect to the host
            session.connect(60000);

            //Is the connection successful?
            if (debug) {
                System.out.println("session connected");
            }

            StringBuilder sb = new StringBuilder();
            String line = "";

            for (String command : commands)
            {
                //Open a channel
                Channel channel = session.openChannel("shell");

                if (debug) {
                    System.out.println("channel opened");
                }

                //Pass in the commands
                OutputStream outStream = channel.getOutputStream();
                PrintStream printStream = new PrintStream(outStream, false);

                //Read the data from the server
                InputStream outputstream_from_the_channel = channel.getInputStream();
                BufferedReader br = new BufferedReader(new InputStreamReader(outputstream_from_the_channel));

                //Set the channel type and Pseudo Terminal is set to false
                ((ChannelShell) channel).setPty(false);

                //Connect the channel
                channel.connect();

                printStream.print(command + "\n");
                printStream.close();

                //Display the Output
                while ((line = br.readLine()) != null)
                {
                    sb.append(line).append("\n");
                }

                //Close the channel
                channel.disconnect();

            }
            //Close the session and exit out of the function
            session.disconnect();
            return sb.toString();

        } catch (JSchException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Executes the passed commands on the remote host
     * @param arrayName - array IP address
     * @param userName - array's log in uiser name
     * @param passwd - array's password
     * @param commands - CLI commands
     * @return true if given array contains "DEV" build , else false
     *
     * Please note that typically CLI will return output like this where actual result would be prefixed
     * with prompt " cli%"
     *
     * way%showversion -b
     * 3.1.2.MU3
     * way%
     */
    private static boolean verifyArrayContainsDevBuild(String arrayName, String userName, String passwd, String... commands)
    {
        boolean devBuild = false;
        String result = null;
        try {
            result = ExecuteCLI(arrayName, userName, passwd, commands);
        }
        catch (RuntimeException e)
        {   //do another call
            System.out.println("** WARNING: CLI runtime exception occurred.  performing another CLI call");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ef) {
                throw new RuntimeException(ef);
            }
            result = ExecuteCLI(arrayName, userName, passwd, commands);
        }
        result = result.trim();
        String cliPrompt = "cli%";
        int cliRecordCount =0;
        String rows[] = result.split("\n");
        for (String row : rows)
        {
            // make sure to truncate the prompt
            if (row.contains(cliPrompt))
            {
                int cliStartPosition = row.indexOf(cliPrompt);
                row = row.substring(cliStartPosition+3+1);
            }
            // a shell that echoes shows the command itself, whose option has a "-"
            boolean echoed = false;
            for (String command : commands)
            {
                echoed |= row.trim().endsWith(command);
            }
            if (row.contains("-") && !echoed)
            {   //it's a dev build
                devBuild = true;
                break;
            }
        }
        return devBuild;
    }

    static private WebTarget getWebTarget(String url) throws BaseException {
        return getWebTarget(url, 15, TimeUnit.MINUTES);
    }

    static private WebTarget getWebTarget(String url, long timeout, TimeUnit timeoutUnit) throws BaseException {
        try {
            return getWebTarget(new URI(url), timeout, timeoutUnit);
        } catch (URISyntaxException e) {
            throw new BaseException(e);
        }
    }

    static private WebTarget getWebTarget(URI uri, long establishConnectionTimeout,
                                          TimeUnit establishConnectionTimeoutUnit) throws BaseException {
        ResteasyClient resteasyClient;
        resteasyClient = WebTargetHelper.getResteasyClient(uri, establishConnectionTimeout,
                establishConnectionTimeoutUnit);

        return resteasyClient.register(new ClientRequestFilter() {
            @Override
            public void filter(ClientRequestContext request) throws IOException {
                ClientSessionData sessionData = ClientSessionDataStore.INSTANCE.getSessionData();
                if (sessionData != null) {
                    MultivaluedMap<String, Object> requestHeaders = request.getHeaders();
                    Map<String, String> sessionHeaders = sessionData.getHeaders();
                    for (String name : sessionHeaders.keySet()) {
                        if (!requestHeaders.containsKey(name)) {
                            String value = sessionHeaders.get(name);
                            if (value != null) {
                                requestHeaders.add(name, value);
                            }
                        }
                    }
                }
            }
        })
                .target(uri);

    }

}
