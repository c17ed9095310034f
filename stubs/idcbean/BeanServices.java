// Stand-in for the content server's API, written from this project's callers.
package idcbean;

import java.io.File;

import idcbean.data.LWDataBinder;

/** Common service calls made through an IdcServerBean. Null arguments are left out of the request. */
public class BeanServices {

    /** Throws when the binder's StatusCode is a negative number, with its StatusMessage. */
    public static void checkForError(LWDataBinder binder) throws Exception {
        String code = binder.getLocal("StatusCode");
        if (code == null) {
            return;
        }
        int status;
        try {
            status = Integer.parseInt(code.trim());
        } catch (NumberFormatException e) {
            return;
        }
        if (status < 0) {
            String message = binder.getLocal("StatusMessage");
            throw new Exception(message != null ? message : "Service failed with StatusCode " + code);
        }
    }

    public static LWDataBinder checkInNew(IdcServerBean server, String dDocName, String dDocType, String dDocTitle,
            String dDocAuthor, String dSecurityGroup, String dDocAccount, String primaryFilePath, LWDataBinder binder) {
        binder.putLocal("IdcService", "CHECKIN_NEW");
        putDocInfo(binder, dDocName, dDocType, dDocTitle, dDocAuthor, dSecurityGroup, dDocAccount, primaryFilePath);
        return server.executeService(binder);
    }

    public static LWDataBinder checkInSelected(IdcServerBean server, String dID, String dDocName, String dRevLabel,
            String dDocType, String dDocTitle, String dDocAuthor, String dSecurityGroup, String dDocAccount,
            String primaryFilePath, LWDataBinder binder) {
        binder.putLocal("IdcService", "CHECKIN_SEL");
        putIfSet(binder, "dID", dID);
        putIfSet(binder, "dRevLabel", dRevLabel);
        putDocInfo(binder, dDocName, dDocType, dDocTitle, dDocAuthor, dSecurityGroup, dDocAccount, primaryFilePath);
        return server.executeService(binder);
    }

    /** Every caller passes null for the last two; set, they are sent as dSecurityGroup and dDocAccount. */
    public static LWDataBinder checkOut(IdcServerBean server, String dID, String dDocName, String dSecurityGroup,
            String dDocAccount) {
        LWDataBinder binder = new LWDataBinder();
        binder.putLocal("IdcService", "CHECKOUT");
        binder.putLocal("IsJava", "1");
        putIfSet(binder, "dID", dID);
        putIfSet(binder, "dDocName", dDocName);
        putIfSet(binder, "dSecurityGroup", dSecurityGroup);
        putIfSet(binder, "dDocAccount", dDocAccount);
        return server.executeService(binder);
    }

    /** The primary file goes as its name in primaryFile and its path in primaryFile:path. */
    private static void putDocInfo(LWDataBinder binder, String dDocName, String dDocType, String dDocTitle,
            String dDocAuthor, String dSecurityGroup, String dDocAccount, String primaryFilePath) {
        binder.putLocal("IsJava", "1");
        putIfSet(binder, "dDocName", dDocName);
        putIfSet(binder, "dDocType", dDocType);
        putIfSet(binder, "dDocTitle", dDocTitle);
        putIfSet(binder, "dDocAuthor", dDocAuthor);
        putIfSet(binder, "dSecurityGroup", dSecurityGroup);
        putIfSet(binder, "dDocAccount", dDocAccount);
        if (primaryFilePath != null) {
            binder.putLocal("primaryFile", new File(primaryFilePath).getName());
            binder.putLocal("primaryFile:path", primaryFilePath);
        }
    }

    private static void putIfSet(LWDataBinder binder, String key, String value) {
        if (value != null) {
            binder.putLocal(key, value);
        }
    }
}
