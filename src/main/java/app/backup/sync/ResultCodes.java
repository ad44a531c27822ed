/*
 * Holds two static lookups for reporting results. normalizeErrorCode folds a negative code into
 * one reported value by its group, and toSequenceCode turns a sequence type into a message what.
 * The group table is filled once in the static initializer and only read afterwards. Codes of zero
 * or above pass through unchanged.
 */
package app.backup.sync;

import java.util.HashMap;
import java.util.Map;

public class ResultCodes {

    // Groups negative result codes by how they are reported to the caller.
    private static final Map<Integer, ErrorCategory> errorCategories = new HashMap<Integer, ErrorCategory>();

    static {

        // One local variable is reused for each group, and a put later in the block would
        // overwrite an earlier group. No code here is listed twice.
        ErrorCategory category = ErrorCategory.INDIVIDUAL;
        errorCategories.put(-1, category);
        errorCategories.put(-29, category);
        errorCategories.put(-2, category);
        errorCategories.put(-8, category);
        errorCategories.put(-16, category);
        errorCategories.put(-17, category);
        errorCategories.put(-18, category);
        errorCategories.put(-20, category);
        errorCategories.put(-27, category);
        errorCategories.put(-403, category);
        errorCategories.put(-404, category);
        errorCategories.put(-411, category);
        errorCategories.put(-414, category);
        errorCategories.put(-503, category);
        errorCategories.put(-2302, category);
        errorCategories.put(-2301, category);
        errorCategories.put(-32, category);
        errorCategories.put(-39, category);
        errorCategories.put(-31, category);
        errorCategories.put(-36, category);
        errorCategories.put(-37, category);
        errorCategories.put(-2102, category);
        errorCategories.put(-38, category);
        errorCategories.put(-41, category);
        errorCategories.put(-42, category);
        errorCategories.put(-415, category);
        errorCategories.put(-594, category);

        category = ErrorCategory.COMMON;
        errorCategories.put(-19, category);
        errorCategories.put(-34, category);
        errorCategories.put(-406, category);
        errorCategories.put(-413, category);
        errorCategories.put(-35, category);
        errorCategories.put(-2400, category);
        errorCategories.put(-2401, category);
        errorCategories.put(-2012, category);
        errorCategories.put(-2103, category);
        errorCategories.put(-2101, category);
        errorCategories.put(-2001, category);
        errorCategories.put(-2002, category);
        errorCategories.put(-2003, category);
        errorCategories.put(-2005, category);
        errorCategories.put(-2006, category);
        errorCategories.put(-2007, category);
        errorCategories.put(-2008, category);
        errorCategories.put(-2009, category);
        errorCategories.put(-2011, category);
        errorCategories.put(-2014, category);
        errorCategories.put(-598, category);

        category = ErrorCategory.NG;
        errorCategories.put(-7, category);
        errorCategories.put(-9, category);
        errorCategories.put(-14, category);
        errorCategories.put(-28, category);
    }

    /**
     * Worked cases: 5 stays 5, -404 (INDIVIDUAL) stays -404, -2400 (COMMON) becomes -33, -7 (NG)
     * becomes -2, and -40, which is unlisted, becomes -500.
     */
    public static int normalizeErrorCode(int errorCode) {

        if (0 <= errorCode) {
            return errorCode;
        }

        ErrorCategory category = errorCategories.get(errorCode);

        // A code with no entry takes the default branch and is reported as -500.
        if (category == null) {
            category = ErrorCategory.UNDEFINED;
        }

        switch (category) {

        case NG:
            errorCode = -2;
            break;

        case COMMON:
            errorCode = -33;
            break;

        // Individual codes are reported exactly as received.
        case INDIVIDUAL:
            break;

        default:
          errorCode = -500;
            break;
        }

        return errorCode;
    }

    // Maps a sequence type to the message code sent back to the caller.
    public static int toSequenceCode(int sequenceType) {

        // Sync (101) maps to 258 and restore (102) to 257. A type with no case throws, so a caller
        // must set a listed type before sending any result.
        int requestCode;

        switch (sequenceType) {

        case 1:
            requestCode = 256;
            break;

        case 2:
            requestCode = 255;
            break;

        case 101:
            requestCode = 258;
            break;

        case 102:
            requestCode = 257;
            break;

        case 103:
            requestCode = 259;
            break;

        case 104:
            requestCode = 254;
            break;

        case 105:
            requestCode = 218;
            break;

        default:
            throw new IllegalArgumentException("Bad Sequence Type: "
                    + "sequenceType=" + sequenceType);
        }

        return requestCode;
    }

    /**
     * UNDEFINED is never stored in the map; it only stands for a missing entry.
     */
    private static enum ErrorCategory {
        INDIVIDUAL, COMMON, NG, UNDEFINED,
    }
}
