package fr.velbelor.sport.common.utils;

public class VersionHelper {

    /**
     * Compare two versions x.y.z
     *
     * version1:x.y.z
     * version2:m.o.x
     *
     * @param version1         as first version
     * @param version2         as second version
     * @return
     * <ul>
     *    <li>0 if version x.y.z == m.o.x</li>
     *    <li>1 if version x.y.z > m.o.x</li>
     *    <li>-1 if version x.y.z < m.o.x</li>
     * </ul>
     */
    public static int compare(String version1, String version2) {
        if (version1.equals(version2)) {
            return 0;
        }

        int idx1 = 0;
        int idx2 = 0;
        int cmp;

        int newIdx1;
        int newIdx2;

        Integer v1;
        Integer v2;

        // compare segment by segment until a difference is found or one version has no segment left
        do {
            newIdx1 = version1.indexOf('.', idx1);
            newIdx2 = version2.indexOf('.', idx2);

            v1 = Integer.parseInt(version1.substring(idx1,
                    newIdx1 < 0 ? version1.length() : newIdx1));
            v2 = Integer.parseInt(version2.substring(idx2,
                    newIdx2 < 0 ? version2.length() : newIdx2));
            cmp = v1.compareTo(v2);

            idx1 = newIdx1 + 1;
            idx2 = newIdx2 + 1;
        } while (cmp == 0 && idx1 > 0 && idx2 > 0);

        if (cmp == 0) {
            if (idx1 > idx2) {
                return containsNonZeroValue(version1, idx1) ? 1 : 0;
            } else if (idx1 < idx2) {
                return containsNonZeroValue(version2, idx2) ? -1 : 0;
            }
        }

        return cmp;
    }


    /*
     * Private functions
     */


    /**
     * Helper method to detect presence of a value different than zero
     * @param str as the string to check
     * @param startIndex as te start index to use
     * @return true if a character other than '0' or '.' follows the start index
     */
    private static boolean containsNonZeroValue(String str, int startIndex) {
        char ch;

        for (int i = startIndex; i < str.length(); ++i) {
            ch = str.charAt(i);
            if (ch != '0' && ch != '.') {
                return true;
            }
        }

        return false;
    }
}
