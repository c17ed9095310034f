// Stand-in for the content server's API, written from this project's callers.
package intradoc.shared;

import intradoc.common.ExecutionContext;
import intradoc.common.ServiceException;
import intradoc.data.DataBinder;
import intradoc.data.DataException;
import intradoc.data.Workspace;

/** A filter run at a server hook; returning CONTINUE (0) lets the server carry on. */
public interface FilterImplementor {
    int CONTINUE = 0;

    int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException;
}
