// Stand-in for the content server's API, written from this project's callers.
package intradoc.shared;

import java.util.Hashtable;
import java.util.Vector;

/** A user: the name, and attribute lists keyed by attribute type (e.g. "role"). */
public class UserData {
    public String m_name;
    public Hashtable m_attributes = new Hashtable();

    public void setName(String name) {
        m_name = name;
    }

    public void addAttribute(String type, String name, String privilege) {
        Vector list = (Vector) m_attributes.get(type);
        if (list == null) {
            list = new Vector();
            m_attributes.put(type, list);
        }
        UserAttribInfo info = new UserAttribInfo();
        info.m_attribType = type;
        info.m_attribName = name;
        list.add(info);
    }
}
