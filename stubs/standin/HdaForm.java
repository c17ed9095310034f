// Stand-in for the content server's API, written from this project's callers: the one serialized binder form, read and written here.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A binder in its plain text form, shared by the stand-in binders and by the network clients
 * (which send this form to host:port and read the same form back).
 *
 * <pre>
 * &#64;Properties LocalData
 * key=value
 * &#64;end
 * &#64;ResultSet name
 * 2              (field count)
 * field1
 * field2
 * row1value1     (one value a line, field count values a row)
 * row1value2
 * &#64;end
 * </pre>
 *
 * Values escape backslash, line feed and carriage return as \\, \n and \r. Lines before the first
 * section and unknown sections are skipped. In LocalData a line without '=' continues the value
 * before it on a new line, so hand-written error text with raw line breaks still reads.
 */
public class HdaForm {

    /** One result set: field names and rows of string values (null is written as empty). */
    public static class Table {
        public final List<String> fields = new ArrayList<String>();
        public final List<List<String>> rows = new ArrayList<List<String>>();
    }

    public final Properties local = new Properties();
    public final Map<String, Table> resultSets = new LinkedHashMap<String, Table>();

    public static HdaForm read(BufferedReader in) throws IOException {
        HdaForm form = new HdaForm();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.startsWith("@Properties")) {
                readProperties(in, form.local);
            } else if (line.startsWith("@ResultSet ")) {
                String name = line.substring("@ResultSet ".length()).trim();
                form.resultSets.put(name, readTable(in, name));
            } else if (line.startsWith("@") && !line.startsWith("@end")) {
                skipSection(in);
            }
        }
        return form;
    }

    private static void readProperties(BufferedReader in, Properties props) throws IOException {
        String line;
        String lastKey = null;
        while ((line = in.readLine()) != null && !line.equals("@end")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                lastKey = line.substring(0, eq);
                props.setProperty(lastKey, unescape(line.substring(eq + 1)));
            } else if (lastKey != null) {
                props.setProperty(lastKey, props.getProperty(lastKey) + "\n" + unescape(line));
            }
        }
    }

    private static Table readTable(BufferedReader in, String name) throws IOException {
        Table t = new Table();
        String line = in.readLine();
        if (line == null || line.equals("@end")) {
            return t;
        }
        int count;
        try {
            count = Integer.parseInt(line.trim());
        } catch (NumberFormatException e) {
            throw new IOException("Result set " + name + ": field count expected, got '" + line + "'");
        }
        for (int i = 0; i < count; i++) {
            line = in.readLine();
            if (line == null || line.equals("@end")) {
                throw new IOException("Result set " + name + ": " + count + " field names expected");
            }
            t.fields.add(line.trim());
        }
        List<String> row = new ArrayList<String>();
        while ((line = in.readLine()) != null && !line.equals("@end")) {
            row.add(unescape(line));
            if (row.size() == count) {
                t.rows.add(row);
                row = new ArrayList<String>();
            }
        }
        if (!row.isEmpty()) {
            throw new IOException("Result set " + name + ": incomplete last row");
        }
        return t;
    }

    private static void skipSection(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null && !line.equals("@end")) {
            // skipped
        }
    }

    public void write(Writer out) throws IOException {
        out.write("@Properties LocalData\n");
        for (Enumeration<?> e = local.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            out.write(key + "=" + escape(local.getProperty(key)) + "\n");
        }
        out.write("@end\n");
        for (Map.Entry<String, Table> entry : resultSets.entrySet()) {
            Table t = entry.getValue();
            out.write("@ResultSet " + entry.getKey() + "\n");
            out.write(t.fields.size() + "\n");
            for (String field : t.fields) {
                out.write(field + "\n");
            }
            for (List<String> row : t.rows) {
                for (int i = 0; i < t.fields.size(); i++) {
                    String value = i < row.size() ? row.get(i) : null;
                    out.write(escape(value) + "\n");
                }
            }
            out.write("@end\n");
        }
        out.flush();
    }

    /** The user a client library connects as goes in local dUser, unless the binder names one. */
    public void putUserIfAbsent(String user) {
        if (user != null && local.getProperty("dUser") == null) {
            local.setProperty("dUser", user);
        }
    }

    /**
     * Opens a socket to host:port, writes this form in UTF-8 and closes the sending half, so the
     * other end reads to end of stream. The reply is read from the returned socket (30 s at most per read).
     */
    public Socket send(String host, int port) throws IOException {
        Socket socket = new Socket(host, port);
        try {
            socket.setSoTimeout(30000);
            Writer out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
            write(out);
            socket.shutdownOutput();
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    static String unescape(String s) {
        if (s.indexOf('\\') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(++i);
                if (n == 'n') {
                    sb.append('\n');
                } else if (n == 'r') {
                    sb.append('\r');
                } else if (n == '\\') {
                    sb.append('\\');
                } else {
                    sb.append(c).append(n);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
