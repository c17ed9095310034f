// Stand-in for the content server's API, written from this project's callers.
package intradoc.jdbc;

import intradoc.data.Workspace;

public interface JdbcWorkspace extends Workspace {
    JdbcManager getManager();
}
