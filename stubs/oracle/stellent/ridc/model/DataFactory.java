// Stand-in for the content server's API, written from this project's callers.
package oracle.stellent.ridc.model;

public class DataFactory {
    public DataFactory() {
    }

    public DataResultSet createResultSet() {
        return new DataResultSet();
    }
}
