// Stand-in for the content server's API, written from this project's callers.
package intradoc.shared;

public class UserAttribInfo {
    public String m_attribType;
    public String m_attribName;
}
