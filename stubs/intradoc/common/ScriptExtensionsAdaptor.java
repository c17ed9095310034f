// Stand-in for the content server's API, written from this project's callers.
package intradoc.common;

/**
 * Base for script extensions: subclasses fill the tables and override evaluateFunction.
 */
public class ScriptExtensionsAdaptor {
    protected String[] m_variableTable = new String[0];
    protected int[][] m_variableDefinitionTable = new int[0][];
    protected String[] m_functionTable = new String[0];
    protected int[][] m_functionDefinitionTable = new int[0][];

    public ScriptExtensionsAdaptor() {
    }

    public String[] getFunctionTable() {
        return m_functionTable;
    }

    public int[][] getFunctionDefinitionTable() {
        return m_functionDefinitionTable;
    }

    /** Returns false: this base handles no function. */
    public boolean evaluateFunction(ScriptInfo info, Object[] args, ExecutionContext context) throws ServiceException {
        return false;
    }
}
