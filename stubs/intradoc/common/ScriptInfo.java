// Stand-in for the content server's API, written from this project's callers.
package intradoc.common;

public class ScriptInfo {
    public String m_key;
    public Object m_entry;
}
