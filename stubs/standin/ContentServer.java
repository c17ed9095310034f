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

import intradoc.common.ExecutionContext;
import intradoc.common.LocaleResources;
import intradoc.common.ScriptExtensionsAdaptor;
import intradoc.common.ScriptInfo;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataResultSet;
import intradoc.data.ResultSet;
import intradoc.jdbc.JdbcQueryDef;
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
    /**
     * Revision metadata lives only in this map, and dID counts from zero on each start, so both
     * are lost when the process ends even though the vault files stay; the content server keeps
     * its metadata in a persistent database.
     */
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
                register(key.substring("service.".length()), "Service", 0, "ECSBaseUtils");
            }
        }
        cs.addServiceTable();
        s_current = cs;
        cs.startDatabase();
        cs.runFilters("extraAfterConfigInit", new DataBinder(), null);
        cs.scriptExtension = Class.forName(cs.definition.getProperty("scriptExtension")).newInstance();
        File strings = new File(config.getProperty("LocaleStringsFile", ""));
        if (strings.isFile()) {
            Properties p = new Properties();
            in = new FileInputStream(strings);
            p.load(new InputStreamReader(in, "UTF-8"));
            in.close();
            for (String key : p.stringPropertyNames()) {
                LocaleResources.putString(key, p.getProperty(key));
            }
        }

        String address = SharedObjects.getEnvironmentValue("HttpServerAddress");
        cs.http = HttpServer.create(new InetSocketAddress("127.0.0.1",
                Integer.parseInt(address.substring(address.lastIndexOf(':') + 1))), 0);
        cs.http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                s_current.answerHttp(ex);
            }
        });
        cs.http.start();
        // The binder port accepts connections from the loopback address only; the content server
        // instead checks callers against its SocketHostAddressSecurityFilter setting.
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
        // the host's own named queries beside the component's
        workspace.getManager().addQueryDef(new JdbcQueryDef("QdocInfo",
                "SELECT * FROM Revisions, DocMeta WHERE Revisions.dID=DocMeta.dID AND Revisions.dID=?", new String[] {"dID"}));
        workspace.getManager().addQueryDef(new JdbcQueryDef("QlatestIDByName",
                "SELECT MAX(dID) dID FROM Revisions WHERE dDocName=?", new String[] {"dDocName"}));
        workspace.executeSQL("CREATE TABLE Revisions (dID INTEGER PRIMARY KEY, dDocName VARCHAR(100), dRevisionID INTEGER,"
                + " dDocTitle VARCHAR(255), dDocAuthor VARCHAR(50), dDocType VARCHAR(30), dOriginalName VARCHAR(255), dRevLabel VARCHAR(30),"
                + " dReleaseState CHAR(1), dIsCheckedOut CHAR(1), dCheckoutUser VARCHAR(50), vaultPath VARCHAR(1000), dReleaseDate TIMESTAMP)");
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
        String[] f = {"dID", "dDocName", "dRevisionID", "dDocTitle", "dDocAuthor", "dDocType", "dOriginalName", "dRevLabel",
                "dReleaseState", "dIsCheckedOut", "dCheckoutUser", "vaultPath"};
        String[] values = new String[f.length];
        for (int i = 0; i < f.length; i++) {
            values[i] = meta.getProperty(f[i], "");
        }
        workspace.update("INSERT INTO Revisions VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", values);
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getBinderPort() {
        return binderSocket.getLocalPort();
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
        attach(service, user);
        if (top) {
            runFilters("preService", binder, service);
        }
        // query.SERVICE=query:result set, run before the method as the service's first action
        String query = definition.getProperty("query." + name);
        if (query != null) {
            binder.addResultSet(query.substring(query.indexOf(':') + 1), workspace.createResultSet(query.substring(0, query.indexOf(':')), binder));
        }
        Method m = service.getClass().getMethod(target.substring(dot + 1));
        try {
            m.invoke(service);
            if (top) {
                runFilters("postService", binder, service);
            }
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            if (top) {
                answerHead(service, binder);
            }
        }
    }

    /** The host's services in the service table (name, type, access level), beside the component's. */
    void addServiceTable() {
        String[][] builtIns = {{"CHECKIN_NEW", "Service", "2"}, {"CHECKIN_NEW_SUB", "SubService", "2"},
                {"CHECKIN_SEL", "Service", "2"}, {"DOC_INFO", "Service", "33"}, {"DOC_INFO_BY_NAME", "Service", "33"}};
        for (String[] b : builtIns) {
            register(b[0], b[1], Integer.parseInt(b[2]), "standin");
        }
    }

    static void register(String name, String type, int accessLevel, String component) {
        ServiceData sd = new ServiceData();
        sd.m_serviceType = type;
        sd.m_accessLevel = accessLevel;
        sd.m_componentData = new ComponentData();
        sd.m_componentData.m_componentName = component;
        m_services.put(name, sd);
    }

    /** What a service and its script read from the context: the user, the response head. */
    static void attach(Service service, UserData user) {
        if (user != null) {
            service.setCachedObject("UserData", user);
        }
        service.setCachedObject("responseBuffer", new StringBuffer("Content-type: text/plain; charset=UTF-8\r\n"));
    }

    /** Hands answerHttp the response head the filters may have added to and the service's setServerTooBusy. */
    static void answerHead(Service service, DataBinder binder) {
        binder.setEnvironmentValue("responseHead", service.getCachedObject("responseBuffer").toString());
        if (service.getHttpImplementor().isServerTooBusy()) {
            binder.setEnvironmentValue("responseCode", "503");
        }
    }

    /** A service context for a request's binder and user, as the host gives the services it runs. */
    public static Service serviceContext(DataBinder binder, UserData user) {
        Service service = new Service();
        service.setRequest(binder, user);
        attach(service, user);
        return service;
    }

    /** Evaluates a function of the component's script extension in a page's or a service's context, as the host's script does. */
    public Object evaluate(String function, ExecutionContext cxt, Object... args) throws ServiceException {
        ScriptExtensionsAdaptor ext = (ScriptExtensionsAdaptor) scriptExtension;
        ScriptInfo info = new ScriptInfo();
        info.m_key = function;
        int i = java.util.Arrays.asList(ext.getFunctionTable()).indexOf(function);
        info.m_entry = ext.getFunctionDefinitionTable()[i];
        Object[] slots = java.util.Arrays.copyOf(args, args.length + 1);
        if (!ext.evaluateFunction(info, slots, cxt)) {
            throw new ServiceException("Function '" + function + "' is not evaluated");
        }
        return slots[args.length];
    }

    synchronized void builtIn(String name, DataBinder binder, UserData user) throws Exception {
        if (name.equals("CHECKIN_NEW") || name.equals("CHECKIN_NEW_SUB") || name.equals("CHECKIN_SEL")) {
            // These are the only checks on a check-in: anonymous callers fail, and only an admin
            // may name another author. The content server also checks security groups and requires
            // fields such as dDocTitle, dDocType and dSecurityGroup, none of which are needed
            // here.
            String author = binder.getLocal("dDocAuthor") != null && binder.getLocal("dDocAuthor").length() > 0 ? binder.getLocal("dDocAuthor") : user.m_name;
            if (user.m_name.equals("anonymous")) {
                throw new ServiceException("Anonymous users may not check in content");
            }
            if (!user.m_name.equals(author) && !hasRole(user, "admin")) {
                throw new ServiceException("User '" + user.m_name + "' may not check in content for author '" + author + "'");
            }
            String docName = binder.getLocal("dDocName");
            int rev = 1;
            // Any existing item gets a new revision here without first being checked out, and the
            // earlier revision keeps its dIsCheckedOut value; the content server requires the item
            // to be checked out before CHECKIN_SEL.
            if (name.equals("CHECKIN_SEL")) {
                Properties last = latest(docName);
                if (last == null) {
                    throw new ServiceException("Content item '" + docName + "' does not exist");
                }
                rev = Integer.parseInt(last.getProperty("dRevisionID")) + 1;
            } else if (docName == null || docName.length() == 0) {
                // A blank dDocName is always numbered here, with the fixed prefix ECS and the next
                // dID in six digits (ECS000007 when dID is 6). The content server numbers items
                // only when auto-numbering is configured, and uses its own prefix.
                docName = "ECS" + String.format("%06d", dID + 1);
            } else if (latest(docName) != null) {
                throw new ServiceException("Content item '" + docName + "' already exists");
            }
            String path = binder.getLocal("primaryFile:path");
            String file = binder.getLocal("primaryFile");
            if ("1".equals(binder.getLocal("createPrimaryMetaFile")) && path == null) {
                file = docName + ".hcsp";
                path = File.createTempFile("meta", ".hcsp").getAbsolutePath();
                binder.addTempFile(path);
            }
            if (path == null || file == null) {
                throw new ServiceException("No primary file given for " + name);
            }
            file = new File(file).getName();
            String ext = file.lastIndexOf('.') > 0 ? file.substring(file.lastIndexOf('.')) : "";
            File stored = new File(vault, docName.toLowerCase() + "~" + rev + ext);
            InputStream from = new FileInputStream(path);
            if (path.equals(binder.getEnvironmentValue("primaryFile:path"))) {
                from.skip(2);
            }
            copy(from, new FileOutputStream(stored));
            Properties meta = new Properties();
            meta.putAll(binder.getLocalData());
            for (String key : new String[] {"IdcService", "primaryFile:path", "doFileCopy", "StatusCode", "dUser", "IsJava"}) {
                meta.remove(key);
            }
            meta.setProperty("dDocAuthor", author);
            meta.setProperty("checkedInBy", user.m_name);
            meta.setProperty("dDocName", docName);
            meta.setProperty("dID", String.valueOf(++dID));
            meta.setProperty("dRevisionID", String.valueOf(rev));
            if (meta.getProperty("dOriginalName", "").length() == 0) {
                meta.setProperty("dOriginalName", file);
            }
            // The revision is released at once, as Y unless the request gives another state; on
            // the content server a new revision waits for indexing before it is released.
            meta.setProperty("dReleaseState", meta.getProperty("dReleaseState", "Y"));
            meta.setProperty("dIsCheckedOut", "0");
            meta.setProperty("dCheckoutUser", "");
            meta.setProperty("dExtension", ext.length() > 0 ? ext.substring(1) : "");
            meta.setProperty("dRevLabel", String.valueOf(rev));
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
            Properties meta = name.equals("DOC_INFO_BY_NAME") ? latest(binder.getLocal("dDocName")) : byID(binder.getLocal("dID"));
            if (meta == null) {
                throw new ServiceException("Content item not found");
            }
            binder.addResultSet("DOC_INFO", table(java.util.Arrays.asList(meta.keySet().toArray(new String[0])),
                    java.util.Collections.singletonList(meta)));
        } else if (name.startsWith("DOC_INFO_DB_")) {
            docInfoDB(binder);
        } else if (name.equals("GET_FILE")) {
            getFile(binder);
        } else if (name.equals("GET_SEARCH_RESULTS")) {
            search(binder);
        } else if (name.equals("CHECKOUT")) {
            Properties meta = find(binder);
            meta.setProperty("dIsCheckedOut", "1");
            meta.setProperty("dCheckoutUser", user.m_name);
            workspace.update("UPDATE Revisions SET dIsCheckedOut = '1', dCheckoutUser = ? WHERE dID = ?", user.m_name, meta.getProperty("dID"));
        } else if (name.startsWith("UPDATE_DOCINFO")) {
            update(binder);
        } else if (name.equals("DELETE_REV") || name.equals("DELETE_DOC")) {
            delete(name, binder);
        } else if (name.startsWith("COLLECTION_")) {
            collection(name, binder);
        } else if (name.startsWith("SS_")) {
            site(name, binder);
        } else if (name.equals("LOAD_USER_LOCALIZATION")) {
            localization(binder);
        } else if (name.equals("LAST_UPDATE_TIME")) {
            // rsUpdateTime: dReleaseDate of the latest revision, from Revisions
            binder.addResultSet("rsUpdateTime", workspace.query("SELECT dDocName, TO_CHAR(dReleaseDate, 'YYYY-MM-DD HH24:MI:SS')"
                    + " AS dReleaseDate FROM Revisions WHERE dDocName = ? ORDER BY dID DESC", String.valueOf(binder.getLocal("dDocName"))));
        } else {
            throw new ServiceException("Service '" + name + "' is not known to the stand-in content server");
        }
    }

    /** The revision by dID, else the latest by dDocName. */
    Properties find(DataBinder binder) throws ServiceException {
        Properties meta = byID(binder.getLocal("dID"));
        if (meta == null) {
            meta = latest(binder.getLocal("dDocName"));
        }
        if (meta == null) {
            throw new ServiceException("Content item not found");
        }
        return meta;
    }

    /** DOC_INFO_DB_DID, DOC_INFO_DB_DDOCNAME: the revision as rsDocInfoDB, no row when there is none. */
    void docInfoDB(DataBinder binder) {
        List<Properties> rows = new Vector<Properties>();
        try {
            rows.add(find(binder));
        } catch (ServiceException e) {
            // not found: an empty result
        }
        java.util.Set<String> fields = new java.util.LinkedHashSet<String>(java.util.Arrays.asList("dID", "dDocName"));
        for (Properties p : rows) {
            fields.addAll(p.stringPropertyNames());
        }
        binder.addResultSet("rsDocInfoDB", table(fields, rows));
    }

    /** The reply is the file itself (see acceptBinders). */
    void getFile(DataBinder binder) throws ServiceException {
        binder.putLocal("downloadFile:path", find(binder).getProperty("vaultPath"));
    }

    /** QueryText "field <matches> `value`", "field <substring> `value`" or "field = value" over the latest revisions; an empty one gives them all. */
    void search(DataBinder binder) {
        String queryText = String.valueOf(binder.getLocal("QueryText")).trim();
        // Only one clause is understood, and it is compared case-insensitively; a non-empty
        // QueryText that does not fit this pattern finds nothing. The content server's query
        // syntax also joins clauses with operators such as <AND>. Without ResultCount every hit is
        // returned here, not the server's default page of 20.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+) (<matches>|<substring>|=) `?([^`]*)`?").matcher(queryText);
        boolean matches = m.matches();
        List<Properties> hits = new Vector<Properties>();
        java.util.Set<String> fields = new java.util.LinkedHashSet<String>(java.util.Arrays.asList("dID", "dDocName"));
        int count = binder.getLocal("ResultCount") != null ? Integer.parseInt(binder.getLocal("ResultCount")) : Integer.MAX_VALUE;
        for (Properties p : store.values()) {
            if (hits.size() >= count || p != latest(p.getProperty("dDocName"))) {
                continue;
            }
            String value = matches ? p.getProperty(m.group(1)) : null;
            if (queryText.length() == 0 || value != null && (!m.group(2).equals("<substring>") ? value.equalsIgnoreCase(m.group(3))
                    : value.toLowerCase().contains(m.group(3).toLowerCase()))) {
                hits.add(p);
                fields.addAll(p.stringPropertyNames());
            }
        }
        binder.addResultSet("SearchResults", table(fields, hits));
    }

    static DataResultSet table(java.util.Collection<String> fields, List<Properties> rows) {
        DataResultSet rs = new DataResultSet(fields.toArray(new String[0]));
        for (Properties p : rows) {
            Vector<String> row = new Vector<String>();
            for (String f : fields) {
                row.add(p.getProperty(f, ""));
            }
            rs.addRow(row);
        }
        return rs;
    }

    void update(DataBinder binder) throws ServiceException {
        Properties meta = find(binder);
        // Only the in-memory metadata changes, not the Revisions table, and no rights are checked,
        // unlike the content server. Any local outside the listed identity and status keys is
        // copied over, so keys such as vaultPath can be replaced too.
        for (Object key : binder.getLocalData().keySet()) {
            if (!java.util.Arrays.asList("IdcService", "dID", "dDocName", "dRevisionID", "StatusCode", "dUser", "IsJava").contains(key)) {
                meta.setProperty((String) key, binder.getLocal((String) key));
            }
        }
    }

    void delete(String name, DataBinder binder) throws ServiceException {
        Properties meta = find(binder);
        // Entries leave the in-memory map only; the Revisions rows, the vault files and the .hda
        // files written at check-in all stay, while the content server removes the revisions
        // themselves.
        for (java.util.Iterator<Properties> it = store.values().iterator(); it.hasNext();) {
            Properties p = it.next();
            if (p == meta || name.equals("DELETE_DOC") && p.getProperty("dDocName").equals(meta.getProperty("dDocName"))) {
                it.remove();
            }
        }
    }

    final List<Properties> folders = new Vector<Properties>();

    /** COLLECTION_ADD, COLLECTION_GET_COLLECTIONS, COLLECTION_GET_CONTENTS; the root is -1. */
    void collection(String name, DataBinder binder) throws ServiceException {
        String id = binder.getLocal("dCollectionID");
        List<Properties> rows = new Vector<Properties>();
        if (name.equals("COLLECTION_ADD")) {
            Properties folder = new Properties();
            folder.setProperty("dCollectionID", String.valueOf(folders.size() + 1));
            folder.setProperty("dCollectionName", binder.getLocal("dCollectionName"));
            folder.setProperty("dParentCollectionID", "true".equals(binder.getLocal("hasParentCollectionID"))
                    ? binder.getLocal("dParentCollectionID") : "-1");
            folders.add(folder);
            binder.putLocal("dCollectionID", folder.getProperty("dCollectionID"));
        } else if (name.equals("COLLECTION_GET_COLLECTIONS")) {
            for (Properties f : folders) {
                if (f.getProperty("dParentCollectionID").equals(id)) {
                    rows.add(f);
                }
            }
            binder.addResultSet("COLLECTIONS", table(java.util.Arrays.asList("dCollectionID", "dCollectionName"), rows));
        } else if (name.equals("COLLECTION_GET_CONTENTS")) {
            for (Properties p : store.values()) {
                if (p == latest(p.getProperty("dDocName")) && String.valueOf(id).equals(p.getProperty("xCollectionID"))) {
                    rows.add(p);
                }
            }
            binder.addResultSet("CONTENTS", table(java.util.Arrays.asList("dID", "dDocName", "dOriginalName"), rows));
        } else {
            throw new ServiceException("Service '" + name + "' is not known to the stand-in content server");
        }
    }

    /** SS_GET_SITE_AS_XML_EX2, SS_ADD_NODE, SS_SET_NODE_PROPERTY on the site's file, the item SS_PROJECT_siteId. */
    void site(String name, DataBinder binder) throws Exception {
        Properties meta = latest("SS_PROJECT_" + binder.getLocal("siteId"));
        if (meta == null) {
            throw new ServiceException("Site '" + binder.getLocal("siteId") + "' not found");
        }
        File file = new File(meta.getProperty("vaultPath"));
        if (name.equals("SS_GET_SITE_AS_XML_EX2")) {
            binder.putLocal("siteXml", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
            return;
        }
        org.w3c.dom.Document doc = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        org.w3c.dom.NodeList all = doc.getElementsByTagName("*");
        org.w3c.dom.Element node = null;
        for (int i = 0; i < all.getLength(); i++) {
            if (((org.w3c.dom.Element) all.item(i)).getAttribute("nodeId").equals(binder.getLocal("nodeId"))) {
                node = (org.w3c.dom.Element) all.item(i);
            }
        }
        if (node == null) {
            throw new ServiceException("Node '" + binder.getLocal("nodeId") + "' not found");
        }
        if (name.equals("SS_ADD_NODE")) {
            org.w3c.dom.Element section = doc.createElement("section");
            section.setAttribute("nodeId", String.valueOf(all.getLength() + 1));
            section.setAttribute("label", binder.getLocal("newNodeName"));
            node.appendChild(section);
            binder.putLocal("newNodeId", section.getAttribute("nodeId"));
        } else if (name.equals("SS_SET_NODE_PROPERTY")) {
            node.setAttribute(binder.getLocal("property"), binder.getLocal("value"));
        } else {
            throw new ServiceException("Service '" + name + "' is not known to the stand-in content server");
        }
        javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
                new javax.xml.transform.dom.DOMSource(doc), new javax.xml.transform.stream.StreamResult(file));
    }

    /** The date format and time zone of this host, as DateFormatter reads them. */
    void localization(DataBinder binder) {
        String zone = java.util.TimeZone.getDefault().getID();
        binder.putLocal("SystemDateFormat", "dd/MM/yyyy {H:mm:ss [zzz]}!t" + zone);
        binder.putLocal("SystemTimeZone", zone);
        binder.addResultSet("SystemTimeZones", new DataResultSet(new String[] {"lcTimeZone"}));
        Vector<String> row = new Vector<String>();
        row.add(zone);
        ((DataResultSet) binder.getResultSet("SystemTimeZones")).addRow(row);
    }

    /** Names the user; sysadmin has the admin role. */
    static void signIn(UserData user, String name) {
        user.setName(name);
        // Roles come from the name alone, and only sysadmin is an admin; the content server reads
        // each user's roles from its user store.
        if (name.equals("sysadmin")) {
            user.addAttribute("role", "admin", "15");
        }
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

    Properties byID(String dID) {
        for (Properties p : store.values()) {
            if (p.getProperty("dID").equals(dID)) {
                return p;
            }
        }
        return null;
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
                // Only the user name is taken from the Basic credentials; the password is never
                // checked, unlike on the content server, which authenticates it.
                signIn(user, pair.substring(0, pair.indexOf(':')));
            }
            if (ex.getRequestURI().getPath().startsWith("/idc/pages/")) {
                answerPage(ex, binder, user);
                return;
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
                        // like the content server's own parser, the file keeps the CRLF that ends the
                        // part's headers: UploadService drops these two bytes, the host's check-in skips
                        // them in a file the environment names as the parser's
                        FileOutputStream out = new FileOutputStream(temp);
                        out.write(new byte[] {'\r', '\n'});
                        copy(item.openStream(), out);
                        binder.putLocal(item.getFieldName(), new File(item.getName()).getName());
                        binder.putLocal(item.getFieldName() + ":path", temp.getAbsolutePath());
                        binder.setEnvironmentValue(item.getFieldName() + ":path", temp.getAbsolutePath());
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
        // Every HTTP reply, success or error, is the serialized binder as plain text; the content
        // server answers with an HTML page unless the request asks for data, for example with
        // IsJava=1.
        toForm(binder).write(w);
        if (!ok) {
            ex.getResponseHeaders().set("StatusMessage", binder.getLocal("StatusMessage").replace('\n', ' '));
        }
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        ex.sendResponseHeaders(sendHead(ex, binder, ok ? 200 : 500), body.size());
        ex.getResponseBody().write(body.toByteArray());
        ex.close();
    }

    /**
     * (c) A page of the folder PageDir under /idc/pages/: each {@code <$function(args)$>} of the
     * script extension's function table becomes its result; an argument is a "literal" or a request value.
     */
    void answerPage(HttpExchange ex, DataBinder binder, UserData user) throws Exception {
        File file = new File(SharedObjects.getEnvironmentValue("PageDir"), ex.getRequestURI().getPath().substring("/idc/pages/".length()));
        String page = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8");
        String functions = String.join("|", ((ScriptExtensionsAdaptor) scriptExtension).getFunctionTable());
        // Only calls to the extension's own functions are replaced, with quoted literals or bare
        // names read as request locals. Any other page script, such as variables or conditionals,
        // passes through as plain text, unlike the content server's page engine.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<\\$(" + functions + ")\\((.*?)\\)\\$>").matcher(page);
        Service cxt = serviceContext(binder, user);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            List<Object> args = new Vector<Object>();
            for (java.util.regex.Matcher a = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\w+)").matcher(m.group(2)); a.find();) {
                args.add(a.group(1) != null ? a.group(1) : binder.getLocal(a.group(2)));
            }
            Object result = evaluate(m.group(1), cxt, args.toArray());
            m.appendReplacement(out, java.util.regex.Matcher.quoteReplacement(result == null ? "" : result.toString()));
        }
        m.appendTail(out);
        byte[] body = out.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The headers of the service's response head besides its Content-type; 503 when the service set the server too busy. */
    static int sendHead(HttpExchange ex, DataBinder binder, int code) {
        String head = binder.getEnvironmentValue("responseHead");
        for (String line : (head == null ? "" : head).split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && !line.startsWith("Content-type:")) {
                ex.getResponseHeaders().set(line.substring(0, colon), line.substring(colon + 1).trim());
            }
        }
        return binder.getEnvironmentValue("responseCode") != null ? Integer.parseInt(binder.getEnvironmentValue("responseCode")) : code;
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
                final Socket s = binderSocket.accept();
                // one thread per connection: a service may call back into this host (LWFacade, ServiceUtils)
                new Thread("binder") {
                    public void run() {
                        answerBinder(s);
                    }
                }.start();
            } catch (IOException e) {
                // closed: the loop ends
            }
        }
    }

    void answerBinder(Socket s) {
        try {
            try {
                s.setSoTimeout(30000);
                DataBinder binder = new DataBinder();
                binder.receive(new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8")));
                UserData user = new UserData();
                signIn(user, binder.getLocal("dUser") != null ? binder.getLocal("dUser") : "sysadmin");
                String download = request(binder, user) ? binder.getLocal("downloadFile:path") : null;
                if (download != null) {
                    copy(new FileInputStream(download), s.getOutputStream());
                } else {
                    toForm(binder).write(new OutputStreamWriter(s.getOutputStream(), "UTF-8"));
                }
            } finally {
                s.close();
            }
        } catch (IOException e) {
            // one bad connection: the others go on
        }
    }

    public static HdaForm toForm(DataBinder binder) {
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
