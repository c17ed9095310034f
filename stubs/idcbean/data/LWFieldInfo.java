// Stand-in for the content server's API, written from this project's callers.
package idcbean.data;

/** A field's description. Types: 1 boolean, 2 char, 3 int, 4 float, 5 date, 6 string, 7 binary. */
public class LWFieldInfo {
    public String m_name;
    public int m_index;
    public int m_type = 6;
    public boolean m_isFixedLen = false;
    public int m_maxLen = 0;

    public LWFieldInfo() {
    }
}
