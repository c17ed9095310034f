/*
 * Holds static string and byte-array helpers: comma splitting, lowercase hex encoding, substring
 * replacement, blank checks, increment of a numeric string, left padding and trimming, and a tag
 * substitution over a byte buffer. The substitution overwrites each delimited tag region, by
 * default <<name>>, with the mapped value, space-padded or truncated, so the buffer length and
 * every byte offset stay unchanged. The methods share no mutable state. The main method reads a
 * file, replaces its Reference tags and writes the result to a second file.
 */
package com.torletec.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Hashtable;
import java.util.StringTokenizer;

/***
 * Utility class for <code>string</code> related operations
 *
 */
public class StringUtils {
    /***
     * Tag prefix: <code>&lt;&lt;</code>
     */
    public static final String TAG_PREFIX = "<<";
    /***
     * Tag suffix: <code>&gt;&gt;</code>
     */
    public static final String TAG_SUFFIX = ">>";

    /**
     * StringTokenizer skips empty tokens and does not trim, so "a,,b" gives two items and " a"
     * keeps its leading space; null input gives an empty array.
     */
    public static String[] stringToArray(String s) {
        String[] aReturn;
        if (s == null) {
            aReturn = new String[0];
        } else {
            StringTokenizer st = new StringTokenizer(s, ",");
            aReturn = new String[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                aReturn[i] = st.nextToken();
                i++;
            }
        }
        return aReturn;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first; masking with 0xF after the
     * shift drops the sign bits of negative bytes, so -1 becomes "ff".
     */
    public static String toStringBlock(byte[] buffer) {
        String pad = "0123456789abcdef";
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < buffer.length; i++) {
            buf.append(pad.charAt((buffer[i] >>> 4) & 0xF))
                    .append(pad.charAt(buffer[i] & 0xF));
        }
        return buf.toString();
    }

    /**
     * After each hit the search resumes past the inserted replacement, so a replacement containing
     * the match is not re-expanded: "aa" with "a" to "ab" gives "aba", then "abab". Any null
     * argument returns the input unchanged.
     */
    public static String replaceInString(String inputString, String match, String replacement) {
        String returnString = inputString;
        if (inputString == null || match == null || replacement == null) {
            return returnString;
        }
        int foundFrom = 0;
        while ((foundFrom = inputString.indexOf(match, foundFrom)) > -1) {
            returnString = inputString.substring(0, foundFrom) + replacement + inputString.substring(foundFrom + match.length());
            foundFrom = foundFrom + replacement.length();
            inputString = returnString;
        }
        return returnString;
    }

    public static boolean stringIsBlank(String s) {
        if (s == null || s.trim().length() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Matches by substring, so an empty items array gives false.
     */
    public static boolean stringContainsArrayItem(String input, String[] items) {
        for (int i = 0; i < items.length; i++) {
            if (input.indexOf(items[i]) > -1)
                return true;
        }
        return false;
    }

    /**
     * Returns null instead of throwing when the text is not an int; "41" gives "42".
     */
    public static String incrementString(String stringNumber) {
        String returnValue = null;
        try {
            returnValue = String.valueOf(Integer.parseInt(stringNumber) + 1);
        } catch (Exception e) {
        }
        return returnValue;
    }

    /**
     * Used both to stand in for non-printable bytes while reading a tag name and to blank out
     * unused parts of a tag region.
     */
    private static final int BYTE_SPACE = ' ';
    private static final int BYTE_MIN_ASCII_PRINTABLE = 32;
    private static final int BYTE_MAX_ASCII_PRINTABLE = 0x7e;

    public static byte[] insertStringsInOutputStream(ByteArrayOutputStream baos, Hashtable tagMappings) throws Exception {
        return insertStringsInOutputStream(baos, TAG_PREFIX, TAG_SUFFIX, tagMappings);
    }

    /**
     * Works on a copy of the stream's bytes. It finds the prefix, reads the tag name, locates the
     * suffix and overwrites the whole region in place. Then it jumps past that region, so
     * replacement text is never rescanned.
     */
    public static byte[] insertStringsInOutputStream(ByteArrayOutputStream baos, String tagPrefix, String tagSuffix, Hashtable tagMappings) throws Exception {
        try {
            byte[] bytes = baos.toByteArray();
            byte[] startTag = tagPrefix.getBytes();
            byte[] endTag = tagSuffix.getBytes();
            Log.debug("Passed tag mappings: " + tagMappings.toString());
            for (int i = 0; i < bytes.length; i++) {
                int startInsert = -1;
                int endInsert = -1;
                boolean tagStartFound = false;
                boolean tagEndFound = false;
                String tagName = null;
                if (bytes[i] == startTag[0]) {
                    tagStartFound = true;
                    startInsert = i;
                    // Checks every remaining prefix byte; a mismatch or running past the buffer's
                    // end clears the match.
                    for (int j = 1; j < startTag.length; j++) {
                        if (i + j >= bytes.length || bytes[i + j] != startTag[j]) {
                            tagStartFound = false;
                            startInsert = -1;
                        }
                    }
                    if (tagStartFound) {
                        // The name is read from at most 64 bytes after the prefix, with
                        // non-printable bytes turned into spaces. Slots past the buffer end stay
                        // zero and are removed by trim.
                        byte[] tagArray = new byte[64];
                        for (int j = 0; j < 64; j++) {
                            if (i + j + startTag.length < bytes.length) {
                                byte x = bytes[i + startTag.length + j];
                                if (x < BYTE_MIN_ASCII_PRINTABLE || x > BYTE_MAX_ASCII_PRINTABLE) {
                                    tagArray[j] = BYTE_SPACE;
                                } else {
                                    tagArray[j] = x;
                                }
                            }
                        }
                        tagName = new String(tagArray).trim();
                        int tagTermPosition = tagName.indexOf(tagSuffix);
                        if (tagTermPosition > 0) {
                            tagName = tagName.substring(0, tagTermPosition).trim();
                        }
                        // A name such as "First Last" is looked up as two keys, and the found
                        // values are joined with one space.
                        String[] tags = tagName.split(" ");
                        // Takes the first suffix that starts within the next 4998 bytes; endInsert
                        // ends on the suffix's last byte. For "<<Ref>>" at i=0 the '>' at 5 and 6
                        // match, so endInsert is 6.
                        for (int j = startTag.length; j < 5000; j++) {
                            if (i + j < bytes.length) {
                                if (!tagEndFound) {
                                    if (bytes[i + j] == endTag[0]) {
                                        tagEndFound = true;
                                        endInsert = i + j;
                                        for (int k = 1; k < endTag.length; k++) {
                                            if (i + j + k >= bytes.length || bytes[i + j + k] != endTag[k]) {
                                                tagEndFound = false;
                                                endInsert = -1;
                                            } else {
                                                endInsert = i + j + k;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Without a suffix the region is left untouched and scanning resumes at
                        // the next byte.
                        if (! tagEndFound) {
                            Log.warn("Unable to find terminating tag for tag '" + tagName + "' at position " + startInsert + ", ignoring this insert point");
                            continue;
                        }
                        // Counts prefix through suffix inclusive, so "<<Ref>>" gives 7.
                        int insertLength = endInsert - startInsert + 1;
                        Log.debug("Tag found: start:" + startInsert + ", end:" + endInsert + "chars to replace=" + insertLength + "[" + tagName + "]");
                        String tagValue = null;
                        byte[] newContent = null;
                        for (int l = 0; l < tags.length; l++) {
                            String name = tags[l];
                            if (name != null && name.length() > 0) {
                                // Unknown names are logged and skipped; if none map, tagValue
                                // stays null and the region is blanked with spaces.
                                if (! tagMappings.containsKey(name)) {
                                    Log.warn("Tag '" + name + "' not found in mapping list");
                                } else {
                                    if (tagValue == null) {
                                        tagValue = (String) tagMappings.get(name);
                                    } else {
                                        tagValue += " " + (String) tagMappings.get(name);
                                    }
                                }
                            }
                        }
                        if (tagValue != null) {
                            newContent = tagValue.getBytes();
                        }
                        Log.debug("Inserting tag value " + tagValue);
                        // The value fills the region from its start; shorter values are padded
                        // with spaces and longer ones truncated. For example, "xxxREFxxx" into a
                        // 7-byte region gives "xxxREFx".
                        for (int l = 0; l < insertLength; l++) {
                            if (newContent == null || newContent.length <= l) {
                                bytes[i + l] = BYTE_SPACE;
                            } else {
                                // A CR LF pair becomes a space followed by CR, which keeps value
                                // and output positions aligned. A lone CR, or one on the region's
                                // last byte, is copied as is.
                                if (newContent[l] == 13) {
                                    if (newContent.length > l + 1 && insertLength > l + 1) {
                                        if (newContent[l + 1] == 10) {
                                            bytes[i + l] = BYTE_SPACE;
                                            l++;
                                        }
                                    }
                                    bytes[i + l] = 13;
                                } else {
                                    bytes[i + l] = newContent[l];
                                }
                            }
                        }
                        // With the loop's own increment, scanning resumes on the first byte after
                        // the suffix.
                        i = i + insertLength - 1;
                    }
                }
            }
            return bytes;
        } catch (Exception e) {
            // Logs the failure before rethrowing it unchanged to the caller.
            Log.error(e.toString());
            throw e;
        }
    }

    /**
     * A string made only of trimChar gives "".
     */
    public static String trimLeadingChars(String text, char trimChar) {
        int startingIndex = 0;
        while (startingIndex < text.length() && text.charAt(startingIndex) == trimChar)
            startingIndex++;
        return text.substring(startingIndex, text.length());
    }

    /**
     * Left-pads one char at a time, so "7" with '0' and 3 gives "007". Text already at or over the
     * length is returned as is, never truncated.
     */
    public static String padString(String text, char padChar, int length) {
		if (text.length() < length) {
			String paddedString = text;
			int padLength = length - text.length();
			for (int i = 0; i < padLength; i++) {
				paddedString = padChar + paddedString;
			}
			return paddedString;
		}
		else {
			return text;
		}
	}

    /**
     * Loads a fixed input file, maps the Reference tag to a marker value and writes the
     * substituted bytes to a fixed output file.
     */
    public static void main(String[] args) throws Exception {
    	ByteArrayOutputStream baos = FileUtils.readFileToBytes(new File("c:\\temp\\doc.doc"));
    	Hashtable tagMappings = new Hashtable();
    	tagMappings.put("Reference", "xxxREFxxx");
    	byte[] b = insertStringsInOutputStream(baos, tagMappings);
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	out.write(b);
    	FileUtils.readBytesToFile(out, new File("c:\\temp\\doc-out.doc"));
    }
}
