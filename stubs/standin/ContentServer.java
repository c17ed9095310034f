// Stand-in for the content server that hosts the component: reads its definition and config, answers HTTP and serialized binders, keeps a plain store.
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.RequestContext;
import org.apache.commons.fileupload.util.Streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.server.ComponentData;
import intradoc.server.Service;
import intradoc.server.ServiceData;
import intradoc.server.ServiceManager;
import intradoc.shared.FilterImplementor;
import intradoc.shared.SharedObjects;
import intradoc.shared.UserData;

/**
 * The host: {@code main [config file]} starts it from ecs_config.properties (classpath) or the
 * given file. Services of the component (ecs_component.properties) run with the filters around
 * them; the built-in services the component calls (CHECKIN_NEW, CHECKIN_NEW_SUB, CHECKIN_SEL,
 * DOC_INFO, DOC_INFO_BY_NAME) use the store: files in VaultDir, metadata held here, revisions counted.
 */
public class ContentServer extends ServiceManager {
    static ContentServer s_current;

    final Properties definition = new Properties();
    final Map<String, Properties> store = new LinkedHashMap<String, Properties>();
    File vault;
    int dID;
    HttpServer http;
    ServerSocket binderSocket;
    Object scriptExtension;
    DatabaseWorkspace workspace;

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        InputStream in = args.length > 0 ? new FileInputStream(args[0])
                : ContentServer.class.getResourceAsStream("/ecs_config.properties");
        config.load(in);
        in.close();
        start(config);
    }

    /** Starts the host; port 0 in the config picks a free port (see getHttpPort/getBinderPort). */
    public static ContentServer start(Properties config) throws Exception {
        ContentServer cs = new ContentServer();
        InputStream in = ContentServer.class.getResourceAsStream("/ecs_component.properties");
        cs.definition.load(in);
        in.close();
        for (Enumeration<?> e = config.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            SharedObjects.putEnvironmentValue(key, config.getProperty(key));
        }
        cs.vault = new File(config.getProperty("VaultDir", "ecs-vault"));
        cs.vault.mkdirs();
        for (Enumeration<?> e = cs.definition.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith("service.")) {
                ServiceData sd = new ServiceData();
                sd.m_serviceType = "Service";
                sd.m_componentData = new ComponentData();
                sd.m_componentData.m_componentName = "ECSBaseUtils";
                m_services.put(key.substring("service.".length()), sd);
            }
        }
        s_current = cs;
        cs.startDatabase();
        cs.runFilters("extraAfterConfigInit", new DataBinder(), null);
        cs.scriptExtension = Class.forName(cs.definition.getProperty("scriptExtension")).newInstance();

        String address = SharedObjects.getEnvironmentValue("HttpServerAddress");
        cs.http = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(address.substring(address.lastIndexOf(':') + 1))), 0);
        cs.http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                s_current.answerHttp(ex);
            }
        });
        cs.http.start();
        cs.binderSocket = new ServerSocket(Integer.parseInt(config.getProperty("IntradocServerPort")), 50,
                java.net.InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread("binder-socket") {
            public void run() {
                s_current.acceptBinders();
            }
        };
        t.setDaemon(true);
        t.start();
        System.out.println("Stand-in content server: HTTP on 127.0.0.1:" + cs.getHttpPort()
                + ", binders on 127.0.0.1:" + cs.getBinderPort() + ", store in " + cs.vault.getAbsolutePath());
        return cs;
    }

    /**
     * The system database: an in-process H2 (DatabaseWorkspace) with the component's query table
     * (ecs_query.properties), provider SystemDatabase; Revisions gets a row for each check-in.
     */
    void startDatabase() throws Exception {
        Properties queries = new Properties();
        InputStream in = ContentServer.class.getResourceAsStream("/ecs_query.properties");
        queries.load(in);
        in.close();
        workspace = new DatabaseWorkspace("ecs" + System.identityHashCode(this), queries);
        workspace.executeSQL("CREATE TABLE Revisions (dID INTEGER PRIMARY KEY, dDocName VARCHAR(100), dRevisionID INTEGER,"
                + " dDocTitle VARCHAR(255), dDocAuthor VARCHAR(50), dDocType VARCHAR(30), dOriginalName VARCHAR(255), dReleaseDate TIMESTAMP)");
        workspace.executeSQL("CREATE TABLE AliasUserMap (dAlias VARCHAR(50), dUserName VARCHAR(50))");
        loadAliases();
        intradoc.provider.Providers.addProvider("SystemDatabase", new intradoc.provider.Provider("SystemDatabase", "database", workspace));
    }

    /** Publishes the AliasUserMap table (dAlias, dUserName) as the server does after aliases change. */
    public void loadAliases() throws Exception {
        SharedObjects.putTable("AliasUserMap", (DataResultSet) workspace.createResultSetSQL("SELECT dAlias, dUserName FROM AliasUserMap"));
    }

    public static DatabaseWorkspace getWorkspace() {
        return s_current == null ? null : s_current.workspace;
    }

    void record(Properties meta) throws Exception {
        String[] f = {"dID", "dDocName", "dRevisionID", "dDocTitle", "dDocAuthor", "dDocType", "dOriginalName"};
        StringBuilder sql = new StringBuilder("INSERT INTO Revisions VALUES (");
        for (String name : f) {
            sql.append('\'').append(String.valueOf(meta.getProperty(name, "")).replace("'", "''")).append("', ");
        }
        workspace.executeSQL(sql.append("CURRENT_TIMESTAMP)").toString());
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getBinderPort() {
        return binderSocket.getLocalPort();
    }

    /** The metadata of every stored revision, keyed dDocName~revision. */
    public Map<String, Properties> getStore() {
        return store;
    }

    public void stop() throws IOException {
        http.stop(0);
        binderSocket.close();
    }

    void runFilters(String event, DataBinder binder, Service cxt) throws Exception {
        String list = definition.getProperty("filter." + event);
        if (list != null) {
            for (String cls : list.split(",")) {
                ((FilterImplementor) Class.forName(cls.trim()).newInstance()).doFilter(workspace, binder, cxt);
            }
        }
    }

    /** A request: filters, the service, filters; errors end up in StatusCode/StatusMessage. */
    boolean request(DataBinder binder, UserData user) {
        try {
            binder.putLocal("dUser", user.m_name);
            execute(binder.getLocal("IdcService"), binder, user, true);
            binder.putLocal("StatusCode", "0");
            return true;
        } catch (Throwable t) {
            binder.putLocal("StatusCode", "-1");
            binder.putLocal("StatusMessage", String.valueOf(t.getMessage()));
            return false;
        } finally {
            for (Object path : binder.m_tempFiles) {
                new File((String) path).delete();
            }
        }
    }

    /** Runs a service of the component or of the store; called by Service.executeService too. */
    public static void execute(String name, DataBinder binder, UserData user, boolean top) throws Exception {
        if (s_current == null) {
            throw new ServiceException("Cannot run service '" + name + "': no content server is attached");
        }
        s_current.run(name, binder, user, top);
    }

    void run(String name, DataBinder binder, UserData user, boolean top) throws Exception {
        String target = definition.getProperty("service." + name);
        if (target == null) {
            builtIn(name, binder, user);
            return;
        }
        int dot = target.lastIndexOf('.');
        Service service = (Service) Class.forName(target.substring(0, dot)).newInstance();
        service.setRequest(binder, user);
        if (top) {
            runFilters("preService", binder, service);
        }
        Method m = service.getClass().getMethod(target.substring(dot + 1));
        try {
            m.invoke(service);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        if (top) {
            runFilters("postService", binder, service);
        }
    }

    synchronized void builtIn(String name, DataBinder binder, UserData user) throws Exception {
        if (name.equals("CHECKIN_NEW") || name.equals("CHECKIN_NEW_SUB") || name.equals("CHECKIN_SEL")) {
            String author = binder.getLocal("dDocAuthor") != null ? binder.getLocal("dDocAuthor") : user.m_name;
            if (user.m_name.equals("anonymous")) {
                throw new ServiceException("Anonymous users may not check in content");
            }
            if (!user.m_name.equals(author) && !hasRole(user, "admin")) {
                throw new ServiceException("User '" + user.m_name + "' may not check in content for author '" + author + "'");
            }
            String docName = binder.getLocal("dDocName");
            int rev = 1;
            if (name.equals("CHECKIN_SEL")) {
                Properties last = latest(docName);
                if (last == null) {
                    throw new ServiceException("Content item '" + docName + "' does not exist");
                }
                rev = Integer.parseInt(last.getProperty("dRevisionID")) + 1;
            } else if (docName == null || docName.length() == 0) {
                docName = "ECS" + String.format("%06d", dID + 1);
            } else if (latest(docName) != null) {
                throw new ServiceException("Content item '" + docName + "' already exists");
            }
            String path = binder.getLocal("primaryFile:path");
            String file = binder.getLocal("primaryFile");
            if (path == null || file == null) {
                throw new ServiceException("No primary file given for " + name);
            }
            String ext = file.lastIndexOf('.') > 0 ? file.substring(file.lastIndexOf('.')) : "";
            File stored = new File(vault, docName.toLowerCase() + "~" + rev + ext);
            copy(new FileInputStream(path), new FileOutputStream(stored));
            Properties meta = new Properties();
            meta.putAll(binder.getLocalData());
            for (String key : new String[] {"IdcService", "primaryFile:path", "doFileCopy", "StatusCode"}) {
                meta.remove(key);
            }
            meta.setProperty("dDocAuthor", author);
            meta.setProperty("checkedInBy", user.m_name);
            meta.setProperty("dDocName", docName);
            meta.setProperty("dID", String.valueOf(++dID));
            meta.setProperty("dRevisionID", String.valueOf(rev));
            meta.setProperty("dOriginalName", file);
            meta.setProperty("vaultPath", stored.getAbsolutePath());
            store.put(docName + "~" + rev, meta);
            record(meta);
            HdaForm form = new HdaForm();
            form.local.putAll(meta);
            Writer w = new OutputStreamWriter(new FileOutputStream(new File(vault, docName.toLowerCase() + "~" + rev + ".hda")), "UTF-8");
            form.write(w);
            w.close();
            binder.putLocal("dDocName", docName);
            binder.putLocal("dID", meta.getProperty("dID"));
            binder.putLocal("dRevisionID", meta.getProperty("dRevisionID"));
        } else if (name.equals("DOC_INFO") || name.equals("DOC_INFO_BY_NAME")) {
            Properties meta = null;
            for (Properties p : store.values()) {
                if (p.getProperty("dID").equals(binder.getLocal("dID"))) {
                    meta = p;
                }
            }
            if (name.equals("DOC_INFO_BY_NAME")) {
                meta = latest(binder.getLocal("dDocName"));
            }
            if (meta == null) {
                throw new ServiceException("Content item not found");
            }
            String[] fields = meta.keySet().toArray(new String[0]);
            DataResultSet rs = new DataResultSet(fields);
            Vector<String> row = new Vector<String>();
            for (String f : fields) {
                row.add(meta.getProperty(f));
            }
            rs.addRow(row);
            binder.addResultSet("DOC_INFO", rs);
        } else if (!contentBuiltIn(name, binder)) {
            throw new ServiceException("Service '" + name + "' is not known to the stand-in content server");
        }
    }

    /**
     * GET_FILE (the latest revision of dDocName, or dID: its file goes back as the reply),
     * GET_SEARCH_RESULTS (SearchResults), LOAD_USER_LOCALIZATION and LAST_UPDATE_TIME (rsUpdateTime: dReleaseDate of the latest revision, from Revisions).
     */
    boolean contentBuiltIn(String name, DataBinder binder) throws Exception {
        if (name.equals("GET_FILE")) {
            Properties meta = binder.getLocal("dID") == null ? latest(binder.getLocal("dDocName")) : null;
            for (Properties p : store.values()) {
                if (p.getProperty("dID").equals(binder.getLocal("dID"))) {
                    meta = p;
                }
            }
            if (meta == null) {
                throw new ServiceException("Content item not found");
            }
            binder.putLocal("fileToSend:path", meta.getProperty("vaultPath"));
            return true;
        } else if (name.equals("GET_SEARCH_RESULTS")) {
            // only "field <matches> `value`": the latest revision of each item whose field is value
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+) <matches> `(.*)`").matcher(String.valueOf(binder.getLocal("QueryText")));
            if (!m.matches()) {
                throw new ServiceException("The stand-in search knows only 'field <matches> `value`'");
            }
            DataResultSet rs = new DataResultSet(new String[] {"dID", "dDocName", "dRevisionID", "dDocTitle", "dDocAuthor"});
            for (Properties p : store.values()) {
                if (p == latest(p.getProperty("dDocName")) && m.group(2).equalsIgnoreCase(p.getProperty(m.group(1)))) {
                    Vector<String> row = new Vector<String>();
                    for (int i = 0; i < rs.getNumFields(); i++) {
                        row.add(p.getProperty(rs.getFieldName(i), ""));
                    }
                    rs.addRow(row);
                }
            }
            binder.addResultSet("SearchResults", rs);
            return true;
        } else if (name.equals("LOAD_USER_LOCALIZATION")) {
            // the system date format and time zone (this machine's), with its SystemTimeZones row
            String zone = java.util.TimeZone.getDefault().getID();
            binder.putLocal("SystemDateFormat", "dd/MM/yyyy {H:mm:ss}");
            binder.putLocal("SystemTimeZone", zone);
            DataResultSet zones = new DataResultSet(new String[] {"lcTimeZone"});
            Vector<String> row = new Vector<String>();
            row.add(zone);
            zones.addRow(row);
            binder.addResultSet("SystemTimeZones", zones);
            return true;
        } else if (name.equals("LAST_UPDATE_TIME")) {
            binder.addResultSet("rsUpdateTime", workspace.createResultSetSQL("SELECT dDocName, TO_CHAR(dReleaseDate, 'YYYY-MM-DD HH24:MI:SS')"
                    + " AS dReleaseDate FROM Revisions WHERE dDocName = '" + String.valueOf(binder.getLocal("dDocName")).replace("'", "''")
                    + "' ORDER BY dID DESC"));
            return true;
        }
        return false;
    }

    /** A file a service (GET_FILE) gives back is the whole reply. */
    static boolean sendFile(DataBinder binder, OutputStream out) throws IOException {
        String path = binder.getLocal("fileToSend:path");
        if (path == null || !"0".equals(binder.getLocal("StatusCode"))) {
            return false;
        }
        copy(new FileInputStream(path), out);
        return true;
    }

    static boolean hasRole(UserData user, String role) {
        Vector roles = (Vector) user.m_attributes.get("role");
        if (roles != null) {
            for (Object info : roles) {
                if (((intradoc.shared.UserAttribInfo) info).m_attribName.equals(role)) {
                    return true;
                }
            }
        }
        return false;
    }

    Properties latest(String docName) {
        Properties last = null;
        for (Properties p : store.values()) {
            if (p.getProperty("dDocName").equalsIgnoreCase(String.valueOf(docName))) {
                last = p;
            }
        }
        return last;
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        Streams.copy(in, out, true);
        in.close();
    }

    /** (a) HTTP: query, form and multipart fields become locals, files temp files, headers HTTP_* values. */
    void answerHttp(final HttpExchange ex) throws IOException {
        DataBinder binder = new DataBinder();
        UserData user = new UserData();
        user.setName("anonymous");
        boolean ok = false;
        try {
            for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
                binder.setEnvironmentValue("HTTP_" + h.getKey().toUpperCase().replace('-', '_'), h.getValue().get(0));
            }
            binder.setEnvironmentValue("REMOTE_HOST", ex.getRemoteAddress().getAddress().getHostAddress());
            String query = ex.getRequestURI().getRawQuery();
            binder.setEnvironmentValue("QUERY_STRING", query == null ? "" : query);
            readForm(query, binder);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Basic ")) {
                String pair = new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
                user.setName(pair.substring(0, pair.indexOf(':')));
            }
            final String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                FileItemIterator it = new FileUpload().getItemIterator(new RequestContext() {
                    public String getCharacterEncoding() {
                        return "UTF-8";
                    }

                    public String getContentType() {
                        return type;
                    }

                    public int getContentLength() {
                        String length = ex.getRequestHeaders().getFirst("Content-Length");
                        return length == null ? -1 : Integer.parseInt(length);
                    }

                    public InputStream getInputStream() {
                        return ex.getRequestBody();
                    }
                });
                while (it.hasNext()) {
                    FileItemStream item = it.next();
                    if (item.isFormField()) {
                        String charset = item.getContentType() != null && item.getContentType().contains("charset=")
                                ? item.getContentType().substring(item.getContentType().indexOf("charset=") + 8) : "UTF-8";
                        binder.putLocal(item.getFieldName(), Streams.asString(item.openStream(), charset));
                    } else {
                        File temp = File.createTempFile("upload", ".tmp", new File(DataBinder.getTemporaryDirectory()));
                        // like the content server's own parser, the file keeps the CRLF that ends
                        // the part's headers: UploadService drops these two bytes
                        FileOutputStream out = new FileOutputStream(temp);
                        out.write(new byte[] {'\r', '\n'});
                        copy(item.openStream(), out);
                        binder.putLocal(item.getFieldName(), new File(item.getName()).getName());
                        binder.putLocal(item.getFieldName() + ":path", temp.getAbsolutePath());
                        binder.addTempFile(temp.getAbsolutePath());
                    }
                }
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                readForm(Streams.asString(ex.getRequestBody(), "UTF-8"), binder);
            }
            ok = request(binder, user);
        } catch (Exception e) {
            binder.putLocal("StatusCode", "-1");
            binder.putLocal("StatusMessage", String.valueOf(e.getMessage()));
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Writer w = new OutputStreamWriter(body, "UTF-8");
        toForm(binder).write(w);
        if (!ok) {
            ex.getResponseHeaders().set("StatusMessage", binder.getLocal("StatusMessage").replace('\n', ' '));
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(ok ? 200 : 500, body.size());
        ex.getResponseBody().write(body.toByteArray());
        ex.close();
    }

    static void readForm(String query, DataBinder binder) throws IOException {
        if (query != null && query.length() > 0) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    binder.putLocal(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
    }

    /** (b) Serialized binders of the idcbean/RIDC stand-ins: one form in, one form back; the user is dUser, else sysadmin. */
    void acceptBinders() {
        while (!binderSocket.isClosed()) {
            try {
                Socket s = binderSocket.accept();
                try {
                    s.setSoTimeout(30000);
                    DataBinder binder = new DataBinder();
                    binder.receive(new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")));
                    UserData user = new UserData();
                    user.setName(binder.getLocal("dUser") != null ? binder.getLocal("dUser") : "sysadmin");
                    request(binder, user);
                    if (!sendFile(binder, s.getOutputStream())) {
                        toForm(binder).write(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
                    }
                } finally {
                    s.close();
                }
            } catch (IOException e) {
                // closed, or one bad connection: go on with the next
            }
        }
    }

    static HdaForm toForm(DataBinder binder) {
        HdaForm form = new HdaForm();
        form.local.putAll(binder.getLocalData());
        for (Enumeration<?> e = binder.getResultSetList(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            ResultSet rs = binder.getResultSet(name);
            HdaForm.Table t = new HdaForm.Table();
            for (int i = 0; i < rs.getNumFields(); i++) {
                t.fields.add(rs.getFieldName(i));
            }
            for (boolean row = rs.first(); row; row = rs.next()) {
                List<String> values = new Vector<String>();
                for (int i = 0; i < rs.getNumFields(); i++) {
                    values.add(rs.getStringValue(i));
                }
                t.rows.add(values);
            }
            form.resultSets.put(name, t);
        }
        return form;
    }
}
