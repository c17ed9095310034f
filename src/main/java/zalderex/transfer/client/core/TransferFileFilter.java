package zalderex.transfer.client.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.filechooser.FileFilter;

/**
 * Simple Implementation of jfilechooser FileFilter.
 * </p>
 * The white list is parsed first, and an extra {@link TransferFileFilter#isAbsoluteCheck()} check can be
 * done on the lists. Having a blacklist has priority over the whitelist!
 */
public class TransferFileFilter extends FileFilter
{

    /**
     * Filter separator.
     */
    public static String FILTERSEPARATOR = ",";

    /**
     * Whitelist. Files must match this filter.
     */
    private ArrayList whitelist = null;

    /**
     * Blacklist. Files must not match this filter.
     */
    private ArrayList blacklist = null;

    /**
     * White list.
     */
    private String wfilter = null;

    /**
     * Black list.
     */
    private String bfilter = null;

    /**
     * Maximum file length.
     */
    private long maxsize = -1;

    /**
     * Minimum file length.
     */
    private long minsize = -1;

    /**
     * Check hidden.
     */
    private boolean allowhidden = true;

    /**
     * Only show writable directories.
     */
    private boolean writableDirectoryOnly = false;

    /**
     * Description.
     */
    private String description = null;

    /**
     * Perform absolute path white/black list checks.
     * <p>
     * Default OFF.
     * </p>
     */
    private boolean absolute = false;


    /**
     * Full File Filter.
     * </p>
     * Example of filter : <br>
     * <li>*.jar
     * 
     * @param blist Blacklist
     * @param wlist Whitelist.
     * @param maxsize Maximum filesize.
     * @param minsize Minimum filesize.
     * @param hidden Allow hidden files - "accept" is the only term accepted
     * @param writableDirOnly Only writable directories.
     */
    public TransferFileFilter(final String blist, final String wlist, final long maxsize, final long minsize,
            final String hidden, final boolean writableDirOnly)
    {
        // The raw strings are stored first because initWhitelist and initBlacklist parse these
        // fields, not the parameters.
        this.wfilter = wlist;
        this.bfilter = blist;

        this.maxsize = maxsize;
        this.minsize = minsize;
        // Both init methods reset absolute checking to off, so setAbsoluteCheck has to be called
        // after construction to take effect.
        initWhitelist();
        initBlacklist();

        // A null value allows hidden files; any other value except "accept" (any case) rejects
        // them.
        if ((hidden != null) && !hidden.equalsIgnoreCase("accept"))
        {
            this.allowhidden = false;
        } else
        {
            this.allowhidden = true;
        }

        this.writableDirectoryOnly = writableDirOnly;
    }

    /**
     * <li> Filter file with maximum filesize - No min size! <br>
     * <li> Filter file with extension or blacklist <br>
     * <li> Handle hidden files.
     * 
     * @param blist Blacklist.
     * @param wlist Whitelist.
     * @param maxsize Maximum Filesize accepted.
     * @param hidden Allow hidden files - "accept" is the only term accepted.
     */
    public TransferFileFilter(final String blist, final String wlist, final long maxsize, final String hidden)
    {
        // A minsize of -1 turns the minimum size check off.
        this(blist, wlist, maxsize, -1, hidden, false);
    }

    /**
     * Simple filter : specify extensions.
     * 
     * @param filter Extensions list separated by a comma.
     * @param maxsize Maximum Filesize.
     * @param hidden Allow hidden files - "accept" is the only term accepted.
     */
    public TransferFileFilter(final String filter, final long maxsize, final String hidden)
    {
        // There is no blacklist, so only the whitelist, size and hidden checks apply.
        this(null, filter, maxsize, hidden);
    }

    /**
     * Initialize the list of black elements.
     */
    public void initBlacklist()
    {
        // Re-initialising the list also turns absolute path checking off.
        this.absolute = false;
        if (this.bfilter != null)
        {
            this.blacklist = new ArrayList();
            // Empty tokens are skipped and spaces are kept: "*.jar,,*.zip" gives two entries, but
            // " *.zip" keeps its leading space and will not match. An empty filter string gives an
            // empty list, not null.
            final StringTokenizer st = new StringTokenizer(this.bfilter, this.FILTERSEPARATOR);
            while (st.hasMoreElements())
            {
                final String token = (String) st.nextElement();
                this.blacklist.add(token);
            }
        } else
        {
            this.blacklist = null;
        }
    }


    /**
     * Initialize the list of white elements.
     */
    public void initWhitelist()
    {
        // Re-initialising the list also turns absolute path checking off.
        this.absolute = false;
        if (this.wfilter != null)
        {
            this.whitelist = new ArrayList();
            // An empty filter string gives an empty, non-null list, and an empty list matches
            // nothing, so every file is rejected. Only null means there is no whitelist.
            final StringTokenizer st = new StringTokenizer(this.wfilter, this.FILTERSEPARATOR);
            while (st.hasMoreElements())
            {
                final String token = (String) st.nextElement();
                this.whitelist.add(token);
            }
        } else
        {
            this.whitelist = null;
        }
    }

    /**
     * 
     * @param f File to be filtered.
     * @return Accept directories and file matching the extended check.
     */
    public boolean accept(final File f)
    {
        // In this mode the lists, sizes and hidden flag are ignored, and plain files are always
        // rejected.
        if (this.writableDirectoryOnly)
        {
            if (f.exists() && f.isDirectory() && f.canWrite())
            {
                return true;
            } else
            {
                return false;
            }
        }
        // Directories are always accepted. None of the list, size or hidden checks apply to them.
        if (!f.isDirectory())
        {
            // A file that matches both lists is rejected, because the blacklist is tested first.
            // The checks stop at the first failure, so file lengths are only read after the name
            // checks pass.
            if (!this.checkBlacklist(f) && this.checkWhitelist(f) && this.checkSize(f) && this.checkMinSize(f)
                    && this.checkHidden(f))
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return true;
        }
    }

    /**
     * Verify filesize.
     * <p>
     * Simple verification step. this method return false if the file is bigger than maxsize
     * </p>
     * <p>
     * No security verification are implemented except maxsize checking.
     * </p>
     * 
     * @param f File.
     * @return verification ok = true, not ok = false.
     */
    boolean checkSize(File f)
    {
        // Zero or a negative value disables the limit. The limit is inclusive: with maxsize 1024,
        // a 1024-byte file passes and a 1025-byte file fails.
        if (this.maxsize > 0)
        {
            if (f.length() <= this.maxsize)
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return true;
        }
    }

    /**
     * Verify filesize (minimum).
     * <p>
     * Simple verification step. this method return false if the file is smaller than minsize
     * </p>
     * 
     * @param f File.
     * @return verification ok = true, not ok = false.
     */
    boolean checkMinSize(File f)
    {
        // Zero or a negative value disables the limit. The limit is inclusive: with minsize 10, a
        // 10-byte file passes and a 9-byte file fails.
        if (this.minsize > 0)
        {
            if (f.length() >= this.minsize)
            {
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return true;
        }
    }

    /**
     * If hidden files are not accepted.
     * 
     * @param f File to be checked.
     * @return True on passthough of the filter
     */
    boolean checkHidden(final File f)
    {
        if (!this.allowhidden)
        {
            return !f.isHidden();
        } else
        {
            return true;
        }
    }

    /**
     * Check white list.
     * 
     * @param file File
     * @return True on passthough of the filter.
     */
    boolean checkWhitelist(final File file)
    {
        // Anything that is not a regular file, including a path that does not exist, passes the
        // whitelist.
        if (file.isFile())
        {
            String s = null;
            // In absolute mode, entries are matched against the full path. "*.jar" still matches
            // "/tmp/a.jar", but "readme.*" no longer matches "/tmp/readme.txt", because the name
            // part becomes "/tmp/readme".
            if (this.absolute)
            {
                s = file.getAbsolutePath();
            } else
            {
                s = file.getName();
            }
            return checkWhitelist(s);
        } else
        {
            return true;
        }
    }

    /**
     * Check black list.
     * 
     * @param file File.
     * @return True if the file is in the blacklist.
     */
    boolean checkBlacklist(final File file)
    {
        // Anything that is not a regular file is never blacklisted.
        if (file.isFile())
        {
            String s = null;
            if (this.absolute)
            {
                s = file.getAbsolutePath();
            } else
            {
                s = file.getName();
            }
            return checkBlacklist(s);
        } else
        {
            return false;
        }
    }

    /**
     * Check blacklist.
     * 
     * @param f File name
     * @return true if the file is in the blacklist
     */
    boolean checkBlacklist(final String f)
    {
        // Without a blacklist, nothing is blocked.
        if (this.blacklist == null)
        {
            return false;
        } else
        {
            return checkList(this.blacklist, f);
        }
    }

    /**
     * Check whitelist.
     * 
     * @param f File name
     * @return True if the file is accepted.
     */
    boolean checkWhitelist(final String f)
    {
        // Without a whitelist, every name is allowed.
        if (this.whitelist == null)
        {
            return true;
        } else
        {
            return checkList(this.whitelist, f);
        }
    }

    /**
     * Match a list.
     * 
     * @param list List
     * @param f Filename to be checked
     * @return True if the file matches an element of the list.
     */
    boolean checkList(final List list, final String f)
    {
        // A null list counts as a match. The two callers already handle null themselves, so this
        // only matters for direct calls.
        if (list == null)
        {
            return true;
        }
        boolean match = false;
        for (int j = 0; j < list.size(); j++)
        {
            // Check all elements
            final String allow = (String) list.get(j);

            String allowName = "";
            String allowExt = "";

            // Both the entry and the name are split at the last dot: "archive.tar.gz" gives name
            // "archive.tar" and extension "gz". A string without a dot leaves both parts empty, so
            // only the exact comparison can match it.
            int ind = allow.lastIndexOf(".");
            if (ind != -1)
            {
                allowName = allow.substring(0, ind);
                allowExt = allow.substring(ind + 1, allow.length());
            }

            String fName = "";
            String fExt = "";

            ind = f.lastIndexOf(".");
            if (ind != -1)
            {
                fName = f.substring(0, ind);
                fExt = f.substring(ind + 1, f.length());
            }

            // Only a bare "*" works as a name wildcard, and the extension is compared ignoring
            // case: "*.JAR" matches "a.jar". The entry "*." matches names with no extension, such
            // as "Makefile" or "file.".
            if (allowName.equals("*") && allowExt.equalsIgnoreCase(fExt))
            {
                // Match the extension
                match = true;
                break;
            } else if (allowExt.equals("*") && allowName.equalsIgnoreCase(fName))
            {
                // Match the name
                match = true;
                break;
            } else if (allow.equalsIgnoreCase(f))
            {

                match = true;
                break;
            } else
            {
                match = false;
            }

        }
        return match;
    }

    /**
     * Set Filter description.
     * 
     * @param desc Description
     */
    public void setDescription(final String desc)
    {
        this.description = desc;
    }

    /**
     * 
     * @return Filter description.
     */
    public String getDescription()
    {
        // The description falls back in this order: the explicit text, then the raw whitelist
        // string, then the raw blacklist string, then null.
        if (this.description == null)
        {
            if (this.wfilter != null)
            {
                return this.wfilter;
            } else if (this.bfilter != null)
            {
                return this.bfilter;
            } else
            {
                return null;
            }
        } else
        {
            return description;
        }
    }

    /**
     * 
     * @return the whitelist.
     */
    public List getWhitelist()
    {
        return this.whitelist;
    }

    /**
     * 
     * @param list whitelist.
     */
    public void setWhitelist(final ArrayList list)
    {
        // This replaces the parsed list without touching wfilter. getDescription still shows the
        // old string, and a later initWhitelist overwrites this list.
        this.whitelist = list;
    }

    /**
     * 
     * @return the blacklist.
     */
    public List getBlacklist()
    {
        return this.blacklist;
    }

    /**
     * 
     * @param list the blacklist.
     */
    public void setBlacklist(final ArrayList list)
    {
        // This replaces the parsed list without touching bfilter. A later initBlacklist overwrites
        // this list.
        this.blacklist = list;
    }

    /**
     * 
     * @return If full path will be used to check files in the lists.
     */
    public boolean isAbsoluteCheck()
    {
        return this.absolute;
    }

    /**
     * Perform FULL PATH checks for the lists.
     * 
     * @param absolute Check full pathname.
     */
    public void setAbsoluteCheck(final boolean absolute)
    {
        // Call this after any initWhitelist or initBlacklist call, because both reset the flag.
        this.absolute = absolute;
    }

}
