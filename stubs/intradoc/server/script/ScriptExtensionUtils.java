// Stand-in for the content server's API, written from this project's callers.
package intradoc.server.script;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.server.Service;

public class ScriptExtensionUtils {
    /** The context as a Service; otherwise a ServiceException with the given message. */
    public static Service getService(ExecutionContext context, String errMsg) throws ServiceException {
        if (context instanceof Service) {
            return (Service) context;
        }
        throw new ServiceException(errMsg);
    }

    /**
     * Picks the result by the function's result type: 1 the boolean, 2 the integer, 3 the double;
     * any other type (0 and -1 among them) the object.
     */
    public static Object computeReturnObject(int type, boolean bResult, int iResult, double dResult, Object oResult) {
        switch (type) {
            case 1:
                return Boolean.valueOf(bResult);
            case 2:
                return Long.valueOf(iResult);
            case 3:
                return Double.valueOf(dResult);
            default:
                return oResult;
        }
    }
}
