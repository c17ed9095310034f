/*
 * Wraps calls to a content server behind one object that talks through either of two client
 * libraries, chosen by the static USE_IDC_SERVER_BEAN flag when an instance is built. Every
 * request is an LWDataBinder. In bean mode it goes straight to IdcServerBean. In RIDC mode
 * Transformer converts it to a RIDC DataBinder on the way out and back to an LWDataBinder on the
 * way in. Search, update, folder and check-in helpers fill in local fields and mostly pass through
 * executeService, which checks each response with binderHasErrors; file retrieval instead reads
 * the raw response stream into memory. The static defaults and the mode flag are shared by all
 * instances, so they must be set before construction, and the flag must be left alone afterwards
 * because each call reads it again.
 */
package com.torletec.utils.stellent;

import com.torletec.utils.FileUtils;
import com.torletec.utils.Log;
import com.torletec.utils.stellent.legacy.Transformer;

import idcbean.BeanServices;
import idcbean.IdcServerBean;
import idcbean.data.LWDataBinder;
import idcbean.data.LWResultSet;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.protocol.ServiceResponse;

/**
 * Holds one connection per instance: targetServer in bean mode, or idcClient plus userContext in
 * RIDC mode; the other field stays null.
 */
public class LWFacade {
    /**
     * Read only by the constructors, so changing these defaults affects instances created
     * afterwards, not existing ones.
     */
    public static String DEFAULT_PORT = "4444";
    public static String DEFAULT_SERVER = "localhost";
    public static String DEFAULT_USER = "sysadmin";
    /**
     * Selects the client library. The constructor reads it to decide which connection to open, and
     * each request method reads it again to decide which client to use, so changing it after an
     * instance exists routes requests to a client field that was never initialised.
     */
    public static boolean USE_IDC_SERVER_BEAN = true;

    public static String DEFAULT_DATE_FORMAT = "dd/MM/yyyy H:mm:ss";

    protected IdcServerBean targetServer = null;
    protected IdcClient idcClient = null;
    /**
     * User context sent with every RIDC request; it is only created in RIDC mode, from the same
     * user name.
     */
    IdcContext userContext = null;

    /**
     * Login user; also the fallback author in checkIn and the owner of folders made by
     * createFolder.
     */
    protected String userName = null;

    /**
     * Takes effect only for facades built after the call, because the port is copied into the
     * connection string inside the constructor.
     */
    static public void setServerPort(String port)
    {
        DEFAULT_PORT = port;
        Log.info("UCM DEFAULT_PORT set to : " + DEFAULT_PORT);
    }

    static public void setServerHost(String host)
    {
        DEFAULT_SERVER = host;
        Log.info("UCM DEFAULT_SERVER set to : " + DEFAULT_SERVER);
    }

    /**
     * Must be called before constructing a facade; see USE_IDC_SERVER_BEAN for why later changes
     * affect existing instances.
     */
    static public void useIdcServerBean(boolean use)
    {
        USE_IDC_SERVER_BEAN = use;
        Log.info("UCM USE_IDC_SERVER_BEAN set to : " + USE_IDC_SERVER_BEAN);
    }

    /**
     * Uses the values the three default fields hold at the moment of the call.
     */
    public LWFacade() {
        this(DEFAULT_SERVER, DEFAULT_USER, DEFAULT_PORT);
    }

    public LWFacade(String userName)
    {
        this(DEFAULT_SERVER,userName, DEFAULT_PORT);
    }

    public LWFacade(String serverName, String userName)
    {
        this(serverName, userName, DEFAULT_PORT);
    }

    /**
     * Opens exactly one of the two connections, chosen by USE_IDC_SERVER_BEAN.
     */
    public LWFacade(String serverName, String userName, String port)
    {
        this.userName = userName;

        if (USE_IDC_SERVER_BEAN)
        {
            // Bean mode connection string, e.g. host h and port 4444 give "socket:h:4444".
            String connectionStr = "socket:" + serverName + ":" + port;
            Log.info("Initialising connection " + connectionStr + " for user " + userName);
            targetServer = new IdcServerBean();
            targetServer.init("", connectionStr, userName);
        }
        else
        {      
            String connectionStr = "idc://" + serverName + ":" + port;
            IdcClientManager manager = new IdcClientManager();
            try {
                idcClient = manager.createClient(connectionStr);
            } catch (IdcClientException e) {
                Log.error("Failed to create RIDC client [" + e.getMessage() + "]",e);
            }
            // The context is created even when client creation failed.
            userContext = new IdcContext(userName);
        }

    }

    /**
     * Demonstrates a round trip: switches to RIDC before constructing, checks a document out,
     * writes its content to a file, checks that file back in, then exits.
     */
    public static void main(String[] args) throws Exception
    {
        // The mode is set first because the constructor reads it to decide which client to open.
        LWFacade.useIdcServerBean(false);
        LWFacade f = new LWFacade("ucm-server.example","sysadmin");
        LWDocument d = new LWDocument(f, "IB_001844");
        d.checkout();
        String fileName = FileUtils.readBytesToFile(d.getContent(), d.getAttribute("dExtension"));
        d.checkin(new File(fileName));
        System.exit(0);

        LWResultSet rs = f.executeSearch("dDocTitle <substring> `sample`");
        System.out.println("Number of rows: " + rs.getNumRows());
        for (int i=0; i<rs.getNumFields(); i++)
        {
            System.out.print(rs.getFieldName(i) + " | ");                        
        }
        System.out.println();
        if (rs.first())
        {
            do
            {
                for (int i=0; i<rs.getNumFields(); i++)
                {
                    System.out.print(rs.getStringValue(i) + " | ");
                }                
                System.out.println();
            } while (rs.next());
        }

        if (rs.first())
        {
            System.out.println(rs.getDateValue(13));
        }
    }

    /**
     * Returns the user given at construction, or DEFAULT_USER for the no-argument constructor.
     */
    public String getLoginUser()
    {
        return userName;
    }

    /**
     * Runs the request through executeService(LWDataBinder) and returns one named result set from
     * the response, or null when the response has no set by that name.
     */
    public LWResultSet executeService(LWDataBinder binder, String resultSetName)  throws Exception
    {
        try {
            Log.debug("Executing service " + binder.get("IdcService") + " with passed LWDataBinder");
            LWDataBinder lwdb = executeService(binder);
            LWResultSet rs = lwdb.getResultSet(resultSetName);
            if (rs == null) { return null; }
            return rs;
        } catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Central request path for most methods here. It adds IsJava=1 and IdcClientFilterUIMessages=1
     * to the caller's binder, so the caller's object is changed. It then sends the binder through
     * the active client and returns the response binder, not the one passed in, after running
     * binderHasErrors on it.
     */
    public LWDataBinder executeService(LWDataBinder binder)  throws Exception
    {
        try {
            Log.debug("Executing service " + binder.get("IdcService") + " with passed LWDataBinder");
            // IsJava is 1 here and 0 in executeServiceRaw, which reads the response as bytes
            // rather than as a binder.
            binder.putLocal("IsJava","1");
            binder.putLocal("IdcClientFilterUIMessages","1");

            if (LWFacade.USE_IDC_SERVER_BEAN)
            {
                // The bean's return value replaces binder, so the check below looks at the
                // response, not the request.
                binder = targetServer.executeService(binder);
            }
            else
            {
                // RIDC needs its own binder type, so the request is converted going out and the
                // response is converted back, giving callers the same LWDataBinder shape in both
                // modes.
                ServiceResponse sr = idcClient.sendRequest(userContext, Transformer.convertToRIDCBinder(idcClient, binder));
                binder = Transformer.convertToLWBinder(sr.getResponseAsBinder());
            }

            // A response whose StatusCode is "-1" is logged as a warning here, and
            // BeanServices.checkForError runs on it.
            binderHasErrors(binder);

            return binder;
        }
        catch (Exception e)
        {
            // The exception is logged and rethrown unchanged; callers in this class do the same,
            // so one failure can be logged at each level it passes through.
            Log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Returns the whole response body as bytes, without parsing it as a binder or checking it for
     * errors.
     */
    public ByteArrayOutputStream executeServiceRaw(LWDataBinder binder)  throws Exception
    {
        try {
            Log.debug("Executing service [raw] " + binder.get("IdcService") + " with passed LWDataBinder");
            // Unlike executeService, IsJava is set to 0 and the response is never parsed.
            binder.putLocal("IsJava","0");

            BufferedInputStream bis = null;

            if (LWFacade.USE_IDC_SERVER_BEAN)
            {
                // With the false argument, the body is read below from the bean's response stream
                // rather than from a returned binder.
                targetServer.executeService(binder, false);
                bis = targetServer.getResponseStream();
            }
            else
            {
                ServiceResponse sr = idcClient.sendRequest(userContext, Transformer.convertToRIDCBinder(idcClient, binder));
                bis = new BufferedInputStream(sr.getResponseStream());
            }

            // Copies at most 1024 bytes per read until read returns -1 at end of stream; e.g. a
            // 2500-byte body can arrive as reads of 1024, 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read = 0;
            while ((read=bis.read(buffer)) != -1)
            {
                baos.write(buffer,0,read);
            }

            Log.debug("Bytes read " + baos.size());

            return baos;
        }
        catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        } finally
        {
            // The bean connection is closed after every raw call, whether it succeeded or threw;
            // in RIDC mode targetServer is null and nothing is closed here.
            if (targetServer != null)
            {
                targetServer.closeServerConnection();
            }
        }
    }

    /**
     * Defaults to the transactional update service.
     */
    public LWDataBinder executeUpdate(LWDataBinder binder) throws Exception
    {
        return executeUpdate(binder, true);
    }

    /**
     * Picks UPDATE_DOCINFO when useTransaction is true and UPDATE_DOCINFO_NOTRANS otherwise, then
     * sends the request through executeService; IdcService in the caller's binder is overwritten.
     */
    public LWDataBinder executeUpdate(LWDataBinder binder, boolean useTransaction) throws Exception
    {
        try {
            Log.debug("Executing UPDATE_DOCINFO with passed LWDataBinder, useTransaction=" + useTransaction);
            binder.putLocal("IsJava","1");
            binder.putLocal("IdcClientFilterUIMessages","1");
            if (useTransaction)
            {
                binder.putLocal("IdcService","UPDATE_DOCINFO");
            }
            else
            {
                binder.putLocal("IdcService","UPDATE_DOCINFO_NOTRANS");
            }
            binder = executeService(binder);
            // binderHasErrors has already run inside executeService; this second call repeats the
            // check on the same response.
            binderHasErrors(binder);
            return binder;
        }
        catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Sends UPDATE_DOCINFO_LATEST. Unlike executeUpdate there is no second binderHasErrors call,
     * so the only check is the one inside executeService.
     */
    public LWDataBinder executeForcedUpdate(LWDataBinder binder) throws Exception
    {
        try {
            Log.debug("Executing UPDATE_DOCINFO with passed LWDataBinder");
            binder.putLocal("IsJava","1");
            binder.putLocal("IdcClientFilterUIMessages","1");
            binder.putLocal("IdcService","UPDATE_DOCINFO_LATEST");
            binder = executeService(binder);
            return binder;
        }
        catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        }
    }    

    /**
     * Runs BeanServices.checkForError first, then inspects StatusCode itself. A missing StatusCode
     * gives false without logging. "-1" logs StatusMessage as a warning and gives true. Any other
     * value, e.g. "0", logs at debug and gives false.
     */
    public boolean binderHasErrors(LWDataBinder binder) throws Exception
    {

        boolean errors = false;
        BeanServices.checkForError(binder);

        if (binder.getLocal("StatusCode")!=null)
        {
            // Compared as a string, so only the exact text "-1" counts as an error here.
            if (binder.getLocal("StatusCode").equals("-1"))
            {
                Log.warn("Error in response binder: " + binder.getLocal("StatusMessage"));
                errors = true;
            }
            else
            {
                Log.debug("No errors in service response binder");
            }
        }

        return errors;

    }

    /**
     * Runs a GET_SEARCH_RESULTS query and returns only its SearchResults set, or null when the
     * response has none; ResultCount asks for at most 1000 rows per call.
     */
    public LWResultSet executeSearch(String queryText)  throws Exception
    {
        try {
            LWDataBinder binder = new LWDataBinder();
            Log.debug("Calling GET_SEARCH_RESULTS service with query " + queryText);
            binder.putLocal("QueryText",queryText);
            binder.putLocal("ResultCount","1000");
            binder.putLocal("IsJava","1");
            binder.putLocal("IdcClientFilterUIMessages","1");
            binder.putLocal("IdcService","GET_SEARCH_RESULTS");

            binder = executeService(binder);
            binderHasErrors(binder);

            LWResultSet rset = binder.getResultSet("SearchResults");
            if (rset == null) { return null; }
            return rset;
        }
        catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Sends the same request as executeSearch but returns the whole response binder, for callers
     * that need local values or result sets beyond the SearchResults rows.
     */
    public LWDataBinder executeSearch2(String queryText)  throws Exception
    {
        try {
            LWDataBinder binder = new LWDataBinder();
            Log.debug("Calling GET_SEARCH_RESULTS service with query " + queryText);
            binder.putLocal("QueryText",queryText);
            binder.putLocal("ResultCount","1000");
            binder.putLocal("IsJava","1");
            binder.putLocal("IdcClientFilterUIMessages","1");
            binder.putLocal("IdcService","GET_SEARCH_RESULTS");

            binder = executeService(binder);
            binderHasErrors(binder);

            return binder;
        }
        catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Fetches the latest released revision as text. A null or empty encoding falls back to "UTF8".
     * The bytes are decoded with that charset name, which must be one Java recognises, or toString
     * throws UnsupportedEncodingException.
     */
    public String getContent(String contentId, String encoding) throws Exception
    {
        if (encoding == null || encoding.length() == 0) { encoding = "UTF8"; }

        try {
            // The int -1 widens to long and selects the public three-argument overload, so no dID
            // is sent, forceLatest is false and LatestReleased is requested.
            ByteArrayOutputStream baos = getContent(contentId, -1, null);
            if (baos == null) { return null; }
            Log.debug("Returning content as string with encoding " + encoding);
            return baos.toString(encoding);
        }
        catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Latest released revision, with no rendition.
     */
    public ByteArrayOutputStream getContent(String contentId) throws Exception
    {
        return  getContent(contentId, -1, false, null);
    }

    /**
     * Fetches the given revision when dID is 0 or more, otherwise the latest released one.
     */
    public ByteArrayOutputStream getContent(String contentId, long dID, String rendition) throws Exception
    {
        return  getContent(contentId, dID, false, rendition);
    }

    /**
     * Sends RevisionSelectionMethod=Latest instead of LatestReleased.
     */
    public ByteArrayOutputStream getLatestContent(String contentId) throws Exception
    {
        return  getContent(contentId, -1, true, null);
    }

    public ByteArrayOutputStream getLatestContent(String contentId, String rendition) throws Exception
    {
        return  getContent(contentId, -1, true, rendition);
    }

    /**
     * Shared worker for the getContent overloads. It opens the GET_FILE stream and copies it into
     * memory. For a small response it also checks whether the body is an error binder rather than
     * file data before returning it.
     */
    private ByteArrayOutputStream getContent(String contentId, long dID, boolean forceLatest, String rendition) throws Exception
    {
        BufferedInputStream bis = null;
        try
        {
            bis = getContentStream(contentId, dID, forceLatest, rendition);

            byte[] buffer = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read = 0;
            while ((read=bis.read(buffer)) != -1)
            {
                baos.write(buffer,0,read);
            }

            Log.debug("Bytes read " + baos.size());

            // If the response is smaller than 2K, it may be an error response rather than the file,
            // so try to load it into an LWDataBinder and check it for errors.
            if (baos.size()<2048)
            {
                Log.debug("Doing check for errors given small response size");
                // Decoded as UTF8 to match the ClientEncoding sent in the request.
                String response = baos.toString("UTF8");
                // Only bodies under 2048 bytes that start with the binder marker are parsed. A
                // 900-byte text file is returned untouched, a 300-byte body starting with
                // "@Properties" goes through binderHasErrors, and a 3000-byte body is never
                // checked.
                if (response.startsWith("@Properties"))
                {
                    // A response that cannot be parsed is only logged and its bytes are returned; an
                    // error status makes binderHasErrors throw.
                    try {
                        LWDataBinder b = new LWDataBinder();
                        b.receive(new BufferedReader(new StringReader(response)));
                        binderHasErrors(b);            
                        return baos;
                    }
                    catch (IOException e)
                    {
                        Log.warn("Unable to confirm success response on GET_FILE, unable to load response into LWDataBinder");
                        return baos;
                    }
                }
                else
                {
                    Log.debug("Ignoring response as it doesn't start with @Properties");
                }
            }

            return baos;
        }
        catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        } finally
        {
            // Closes the stream and, in bean mode, the server connection, whether the copy
            // succeeded or threw.
            if (bis != null)
            {
                bis.close();
            }
            if (targetServer != null)
            {
                targetServer.closeServerConnection();
            }
        }
    }

    /**
     * Returns the open response stream, which the caller must close; in bean mode nothing on this
     * path closes the server connection.
     */
    public BufferedInputStream getContentStream(String contentId, long dID, String rendition) throws Exception
    {
        return getContentStream(contentId, dID, false, rendition);
    }

    /**
     * Builds a GET_FILE request and returns its body stream without reading it.
     */
    private BufferedInputStream getContentStream(String contentId, long dID, boolean forceLatest, String rendition)
    {
        LWDataBinder binder = new LWDataBinder();
        Log.debug("Calling GET_FILE service on dDocName " + contentId + " [dID=" + dID + "/forcelatest=" + forceLatest + "]");
        binder.putLocal("dDocName",contentId);
        // A negative dID selects by rule instead of by id: forceLatest picks Latest, otherwise
        // LatestReleased. E.g. dID=-1 with forceLatest=false sends LatestReleased, while dID=42
        // sends dID=42 and forceLatest is ignored.
        if (dID<0)
        {
            if (forceLatest)
            {
                binder.putLocal("RevisionSelectionMethod","Latest");
            }
            else
            {
                binder.putLocal("RevisionSelectionMethod","LatestReleased");
            }
        }
        else
        {
            binder.putLocal("dID",Long.toString(dID));
        }

        // A null or empty rendition leaves the field out of the request.
        if (rendition!=null && rendition.length()>0)
        {
            binder.putLocal("Rendition",rendition);
        }

        binder.putLocal("ClientEncoding","UTF8");
        binder.putLocal("IdcClientFilterUIMessages","1");
        binder.putLocal("IdcService","GET_FILE");

        BufferedInputStream bis = null;

        if (USE_IDC_SERVER_BEAN)
        {
            // The body is taken from the bean's response stream, not from the returned binder.
            binder = targetServer.executeService(binder, false);
            bis = targetServer.getResponseStream();
        }
        else
        {
            try {
                ServiceResponse sr = idcClient.sendRequest(userContext, Transformer.convertToRIDCBinder(idcClient, binder));
                bis = new BufferedInputStream(sr.getResponseStream());
            } catch (IdcClientException e) {
                // A request failure becomes a small binder-shaped error body with StatusCode=-1.
                // The size check in the private getContent then parses it and reports it through
                // binderHasErrors instead of returning it as file bytes.
                Log.error(e.getMessage(), e);
                String err = "@Properties LocalData\n" +
                        "dUser="+userName + "\n" +
                        "StatusMessage=Error making server request ["+e.getMessage()+"]\n" +
                        "StatusCode=-1\n" +
                        "IsJava=1\n" +
                        "@end";
                bis = new BufferedInputStream(new ByteArrayInputStream(err.getBytes()));
            }
        }

        return bis;
    }

    /**
     * Creates a new content item and returns dDocName from the response. A non-null folderId is
     * sent as xCollectionID. In bean mode the prepared binder goes to BeanServices.checkInNew with
     * the other values; in RIDC mode the fields are set here, with nullCheck turning each null
     * into an empty string.
     */
    public String checkInNew(String folderId, String docName, String docType, String title, String author, String securityGroup, String account, String fileName) throws Exception
    {
        try
        {
            Log.debug("Calling checkInNew with title " + title);
            LWDataBinder binder = new LWDataBinder();
            if (folderId != null)
                binder.putLocal("xCollectionID",folderId); 

            if (USE_IDC_SERVER_BEAN)
            {
                binder = BeanServices.checkInNew(targetServer, docName, docType, title, author, securityGroup, account, fileName, binder);
                binderHasErrors(binder);
            } else
            {
                binder.putLocal("IdcService","CHECKIN_NEW");
                binder.putLocal("IsJava","1");
                binder.putLocal("dDocName", nullCheck(docName));
                binder.putLocal("dDocType", nullCheck(docType));
                binder.putLocal("dDocTitle", nullCheck(title));
                binder.putLocal("dDocAuthor", nullCheck(author));
                binder.putLocal("dSecurityGroup", nullCheck(securityGroup));
                binder.putLocal("dDocAccount", nullCheck(account));
                binder.putLocal("primaryFile", nullCheck(fileName));

                // handle alternate file if present
                String alternateFile = binder.getLocal("alternateFile");

                // Files are attached to the RIDC binder after conversion. new File throws
                // NullPointerException for a null fileName, so a primary file is required on this
                // path.
                DataBinder db = Transformer.convertToRIDCBinder(idcClient, binder);
                db.addFile("primaryFile", new File(fileName));

                // A missing alternate file is skipped with a warning instead of failing the
                // check-in.
                if (alternateFile != null)
                {
                    File altFile = new File(alternateFile);
                    if (altFile.exists())
                    {
                        db.addFile("alternateFile",altFile);
                    } else {
                        Log.warn("Ignoring alternateFile, file '" + alternateFile + "' does not exist");
                    }
                }


                // The response is converted back and read directly, without a binderHasErrors
                // call.
                ServiceResponse sr = idcClient.sendRequest(userContext, db);
                binder = Transformer.convertToLWBinder(sr.getResponseAsBinder());
            }
            return binder.getLocal("dDocName");
        } catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        }
    }
    /**
     * Checks out the revision named by dID and dDocName. Nothing is returned, so a failure shows
     * only as a thrown exception or a logged warning.
     */
    public void checkOut(String dID, String dDocName) throws Exception
    {
        try
        {
            Log.debug("Calling checkOut service on docName " + dDocName + "[" + dID + "]");
            LWDataBinder binder = null;
            if (USE_IDC_SERVER_BEAN)
            {
                binder = BeanServices.checkOut(targetServer, dID,dDocName, null, null);
                binderHasErrors(binder);
            }
            else
            {
                binder = new LWDataBinder();
                binder.putLocal("IdcService","CHECKOUT");
                binder.putLocal("IsJava","1");
                binder.putLocal("dID",nullCheck(dID));
                binder.putLocal("dDocName", nullCheck(dDocName));
                binder = executeService(binder);
            }
       
        } catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Checks in a new revision of an existing item with CHECKIN_SEL and returns the response's
     * dID. docType comes before docName here, the reverse of checkInNew. folderId and file
     * handling follow the same rules as checkInNew.
     */
    public String checkin(String folderId, String docType, String docName, String dId, String revisionId,
             String title, String author, String securityGroup, String account, String fileName)
                throws Exception
    {
        try
        {
            Log.debug("Calling checkInSelected on dDocName " + docName + "[" + dId + "]");
            LWDataBinder binder = new LWDataBinder();
            if (folderId != null)
                binder.putLocal("xCollectionID",folderId);

            if (USE_IDC_SERVER_BEAN)
            {
                binder = BeanServices.checkInSelected(targetServer, dId, docName, revisionId, docType, title,  author, securityGroup, account, fileName, binder);
                binderHasErrors(binder);
            } else
            {
                binder.putLocal("IdcService","CHECKIN_SEL");
                binder.putLocal("IsJava","1");
                binder.putLocal("dID",nullCheck(dId));
                binder.putLocal("dDocName", nullCheck(docName));
                binder.putLocal("dRevLabel", nullCheck(revisionId));

                binder.putLocal("dDocType", nullCheck(docType));
                binder.putLocal("dDocTitle", nullCheck(title));
                binder.putLocal("dDocAuthor", nullCheck(author));
                binder.putLocal("dSecurityGroup", nullCheck(securityGroup));
                binder.putLocal("dDocAccount", nullCheck(account));

                binder.putLocal("primaryFile", nullCheck(fileName));

                // handle alternate file if present
                String alternateFile = binder.getLocal("alternateFile");

                DataBinder db = Transformer.convertToRIDCBinder(idcClient, binder);

                db.addFile("primaryFile", new File(fileName));

                if (alternateFile != null)
                {
                    File altFile = new File(alternateFile);
                    if (altFile.exists())
                    {
                        db.addFile("alternateFile",altFile);
                    } else {
                        Log.warn("Ignoring alternateFile, file '" + alternateFile + "' does not exist");
                    }
                }

                ServiceResponse sr = idcClient.sendRequest(userContext, db);
                binder = Transformer.convertToLWBinder(sr.getResponseAsBinder());
            }

            return binder.getLocal("dID");

        } catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Same as the three-argument form with no alternate file.
     */
    public String checkIn(LWDataBinder binder, String fileName)
                throws Exception
    {
        return checkIn(binder, fileName, null);
    }

    /**
     * Reads metadata from the caller's binder and picks the service from dID: a missing or empty
     * dID creates a new item and returns its dDocName, while any other dID adds a revision and
     * returns the new dID. The caller's binder is modified and, in RIDC mode, sent as the request,
     * so any extra local fields it carries go to the server too.
     */
    public String checkIn(LWDataBinder binder, String primaryFileName, String altFileName)
                throws Exception
    {
        String retVal = null;

        try
        {
            String dId = binder.getLocal("dID");
            String dDocName = binder.getLocal("dDocName");
            String docType = binder.getLocal("dDocType");
            String title = binder.getLocal("dDocTitle");
            String author = binder.getLocal("dDocAuthor");
            // A null or empty author falls back to the login user; e.g. a facade built for user u,
            // with no dDocAuthor in the binder, checks in with author u.
            if (author==null || author.length()==0)
            {
                author=this.userName;
            }

            String securityGroup = binder.getLocal("dSecurityGroup");
            String account = binder.getLocal("dDocAccount");

            // With no primary file, createPrimaryMetaFile=1 is set and no primary file is attached
            // below.
            if (primaryFileName == null)
            {
                binder.putLocal("createPrimaryMetaFile", "1");                
            }
            

            // Stored in the binder so the RIDC branches below can read it back as alternateFile;
            // in bean mode it travels inside the binder.
            if (altFileName != null)
            {
                binder.putLocal("alternateFile", altFileName);
            }

            if (dId == null || dId.length()==0)
            {
                // no dID was set, so we'll treat this as a new checkin
                Log.debug("Treating this as a new checkin");

                if (USE_IDC_SERVER_BEAN)
                {
                    binder = BeanServices.checkInNew(targetServer, dDocName, docType, title, author, securityGroup, account, primaryFileName, binder);
                    binderHasErrors(binder);
                } else
                {
                    binder.putLocal("IdcService","CHECKIN_NEW");
                    binder.putLocal("IsJava","1");
                    binder.putLocal("dDocName", nullCheck(dDocName));
                    binder.putLocal("dDocType", nullCheck(docType));
                    binder.putLocal("dDocTitle", nullCheck(title));
                    binder.putLocal("dDocAuthor", nullCheck(author));
                    binder.putLocal("dSecurityGroup", nullCheck(securityGroup));
                    binder.putLocal("dDocAccount", nullCheck(account));                    

                    binder.putLocal("primaryFile", nullCheck(primaryFileName));

                // handle alternate file if present
                    String alternateFile = binder.getLocal("alternateFile");

                    DataBinder db = Transformer.convertToRIDCBinder(idcClient, binder);
                    if (primaryFileName != null) { db.addFile("primaryFile", new File(primaryFileName)); }

                    if (alternateFile != null)
                    {
                        File altFile = new File(alternateFile);
                        if (altFile.exists())
                        {
                            db.addFile("alternateFile",altFile);
                        } else {
                            Log.warn("Ignoring alternateFile, file '" + alternateFile + "' does not exist");
                        }
                    }

                    ServiceResponse sr = idcClient.sendRequest(userContext, db);
                    binder = Transformer.convertToLWBinder(sr.getResponseAsBinder());
                }

                retVal = binder.getLocal("dDocName");
            }
            else
            {
                Log.debug("Treating as new revision, calling checkInSelected on dDocName " + dDocName + "[" + dId + "]");

                // The revision label comes only from the binder; in RIDC mode a null label becomes
                // an empty string.
                String revisionId = binder.getLocal("dRevLabel");

                if (USE_IDC_SERVER_BEAN)
                {
                    binder = BeanServices.checkInSelected(targetServer, dId, dDocName, revisionId, docType, title,  author, securityGroup, account, primaryFileName, binder);
                    binderHasErrors(binder);

                } else
                {

                    binder.putLocal("IdcService","CHECKIN_SEL");
                    binder.putLocal("IsJava","1");
                    binder.putLocal("dID",nullCheck(dId));
                    binder.putLocal("dDocName", nullCheck(dDocName));
                    binder.putLocal("dRevLabel", nullCheck(revisionId));

                    binder.putLocal("dDocType", nullCheck(docType));
                    binder.putLocal("dDocTitle", nullCheck(title));
                    binder.putLocal("dDocAuthor", nullCheck(author));
                    binder.putLocal("dSecurityGroup", nullCheck(securityGroup));
                    binder.putLocal("dDocAccount", nullCheck(account));

                    binder.putLocal("primaryFile", nullCheck(primaryFileName));

                // handle alternate file if present
                    String alternateFile = binder.getLocal("alternateFile");

                    DataBinder db = Transformer.convertToRIDCBinder(idcClient, binder);

                    if (primaryFileName != null) { db.addFile("primaryFile", new File(primaryFileName)); }

                    if (alternateFile != null)
                    {
                        File altFile = new File(alternateFile);
                        if (altFile.exists())
                        {
                            db.addFile("alternateFile",altFile);
                        } else {
                            Log.warn("Ignoring alternateFile, file '" + alternateFile + "' does not exist");
                        }
                    }

                    ServiceResponse sr = idcClient.sendRequest(userContext, db);
                    binder = Transformer.convertToLWBinder(sr.getResponseAsBinder());
                }

                retVal = binder.getLocal("dID");
            }
            // A final error check on the response binder, run in both modes and both branches.
            BeanServices.checkForError(binder);
        } catch (Exception e)
        {
            // binder here may be the request or the response, depending on where the exception was
            // thrown.
            Log.info(binder.toString());
            Log.error(e.getMessage(), e);
            throw e;
        }

        return retVal;
    }

    /**
     * Creates a folder owned by the login user and returns its dCollectionID from the response. A
     * null or empty parentId sends hasParentCollectionID=false. Any other value, including the
     * "-1" that getFolderId passes for top-level folders, is sent as dParentCollectionID.
     */
    public String createFolder(String parentId, String folderName) throws Exception
    {
        try
        {
            LWDataBinder binder = new LWDataBinder();
            Log.debug("Calling COLLECTION_ADD service on id " + parentId + " creating " + folderName);
            binder.putLocal("IsJava","1");
            binder.putLocal("IdcService","COLLECTION_ADD");
            binder.putLocal("dCollectionName",folderName);
            binder.putLocal("dCollectionOwner", this.userName);
            if (parentId == null || parentId.length() == 0)
            {
                binder.putLocal("hasParentCollectionID", "false");
            }
            else
            {
                binder.putLocal("hasParentCollectionID","true");
                binder.putLocal("dParentCollectionID",parentId);
            }

            binder = executeService(binder);

            return binder.getLocal("dCollectionID");
        } catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Maps every folder path to its id by walking the tree from root id "-1", which is stored
     * under "/"; e.g. a root holding A (id 10) with child B (id 11) yields {"/"="-1", "/A"="10",
     * "/A/B"="11"}.
     */
    public Hashtable getFolderStructure() throws Exception
    {
        try
        {
            Hashtable folderStructure = new Hashtable();
            String path = "/";
            String rootId = "-1";

            setSubFolders(path, rootId, folderStructure);

            return folderStructure;
        }
        catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Depth-first recursion that makes one COLLECTION_GET_COLLECTIONS call per folder; stack depth
     * grows with the depth of the tree.
     */
    private void setSubFolders(String path, String id, Hashtable ht) throws Exception
    {
        ht.put(path, id);

        Hashtable subfolders = getSubFolders(id);
        Enumeration e = subfolders.keys();

        while (e.hasMoreElements())
        {
            String folderName = (String) e.nextElement();
            String folderId = (String) subfolders.get(folderName);
            String newPath;
            // Only the root path ends with "/", so its children become "/A" rather than "//A", and
            // deeper paths get a separator added.
            if (path.endsWith("/"))
            {
                newPath = path + folderName;
            } else
            {
                newPath = path + "/" + folderName;
            }
            setSubFolders(newPath, folderId, ht);
        }

        return;

    }

    /**
     * Returns the direct children of one folder as a name-to-id table, or an empty table when the
     * response has no COLLECTIONS set. When two children share a name, only the id read last is
     * kept, because put replaces the earlier entry.
     */
    public Hashtable getSubFolders(String folderId) throws Exception
    {
        try {
            Hashtable folders = new Hashtable();

            LWDataBinder binder = new LWDataBinder();
            Log.debug("Calling COLLECTION_GET_COLLECTIONS service on id " + folderId);
            binder.putLocal("IsJava","1");
            binder.putLocal("IdcService","COLLECTION_GET_COLLECTIONS");
            binder.putLocal("dCollectionID",folderId);
            binder.putLocal("hasCollectionID","true");
            binder = executeService(binder);

            LWResultSet rset = binder.getResultSet("COLLECTIONS");

            if (rset!=null)
            {
                // first() positions the cursor and isRowPresent ends the loop after the last row,
                // so an empty set adds nothing.
                rset.first();
                while (rset.isRowPresent())
                {
                    folders.put(rset.getStringValue("dCollectionName"), rset.getStringValue("dCollectionID"));
                    rset.next();
                }
                return folders;
            } else
            {
                return folders;
            }
        } catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Resolves the folder id for a path, creating any folders that do not exist yet.
     */
    public String getFolderId(String path) throws Exception
    {
        // A leading slash is dropped before splitting so the first segment is not empty; split
        // also discards trailing empty segments, so "A/B/" gives [A, B].
        String folders[];
        if (path.startsWith("/"))
        {
            folders = path.substring(1).split("/");
        } else
        {
            folders = path.split("/");
        }

        // Starts at root id "-1" and makes one child lookup per existing level.
        String parentFolderId = "-1";
        Hashtable subfolders = getSubFolders(parentFolderId);
        for (int i = 0; i < folders.length; i++)
        {
            if (subfolders.containsKey(folders[i]))
            {
                parentFolderId = (String) subfolders.get(folders[i]);
                subfolders = getSubFolders(parentFolderId);
            } else
            {
                // A newly created folder has no children, so the table is emptied and every later
                // segment is created without another lookup. For "/A/B/C" where only A exists, B
                // is made under A, C under B, and C's id is returned.
                parentFolderId = createFolder(parentFolderId, folders[i]);
                subfolders = new Hashtable();
            }
        }

        return parentFolderId;
    }

    /**
     * Returns the dDocName of the first item in the folder whose dOriginalName equals
     * originalName, or null when none matches or the response has no CONTENTS set, so null means
     * the name is free. The comparison is exact and case-sensitive.
     */
    public String isNameUnique(String folderId, String originalName) throws Exception
    {
        try {
            LWDataBinder binder = new LWDataBinder();
            Log.debug("Calling COLLECTION_GET_CONTENTS service on id " + folderId);
            binder.putLocal("IsJava","1");
            binder.putLocal("IdcService","COLLECTION_GET_CONTENTS");
            binder.putLocal("dCollectionID",folderId);
            binder.putLocal("hasCollectionID","true");
            binder = executeService(binder);
            binderHasErrors(binder);

            LWResultSet rset = binder.getResultSet("CONTENTS");

            if (rset!=null)
            {
                rset.first();
                while (rset.isRowPresent())
                {                    
                    if (rset.getStringValue("dOriginalName").equals(originalName))
                    {
                        return rset.getStringValue("dDocName");
                    }
                    rset.next();
                }
                return null;
            } else
            {
                return null;
            }
        } catch (Exception e)
        {
            Log.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Turns null into an empty string so every putLocal in the RIDC branches receives a value.
     */
    private static String nullCheck(String str)
    {
        if (str==null)
        {
            str="";
        }

        return str;

    }

}
