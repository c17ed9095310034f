// Stand-in for the content server's API, written from this project's callers.
package intradoc.provider;

import java.util.Hashtable;

public class Providers {
    static final Hashtable<String, Provider> s_providers = new Hashtable<String, Provider>();

    public static void addProvider(String name, Provider provider) {
        s_providers.put(name, provider);
    }

    /** Returns null for an unknown name. */
    public static Provider getProvider(String name) {
        return name == null ? null : s_providers.get(name);
    }
}
