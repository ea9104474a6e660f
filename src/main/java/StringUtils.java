/**
 * Static helpers that search and replace text in a StringBuffer and search a bounded range of a
 * String backwards for one character.
 */
public class StringUtils {

    private StringUtils() {}

    public static void replaceAll(StringBuffer original, String pattern, String replacement) {
        int patternLength = pattern.length();

        if(patternLength == 0)
            return;

        int replacementLength = replacement.length();
        int pos = indexOf(original, pattern, 0);
        // Searching resumes after the inserted text, so a replacement that contains the pattern is
        // not replaced again: "aa" with "a" replaced by "aa" ends as "aaaa".
        for(; pos != -1; pos = indexOf(original, pattern, pos + replacementLength)) {
            original.delete(pos, pos + patternLength);
            original.insert(pos, replacement);
        }
    }

    public static int indexOf(StringBuffer src, String pattern, int startPos) {
        int sourceLength = src.length();
        int patternLength = pattern.length();

        // A start at or past the end finds nothing, except that an empty pattern matches at the
        // end.
        if(startPos >= sourceLength)
            return patternLength != 0 ? -1 : sourceLength;

        if (startPos < 0)
            startPos = 0;

        if (patternLength == 0)
            return startPos;

        char first = pattern.charAt(0);
        int max = sourceLength - patternLength;

        for(int i = startPos; i <= max; i++) {
            if(src.charAt(i) != first)
                while(++i <= max && src.charAt(i) != first);

            if(i <= max) {
                int j = i + 1;
                int end = j + patternLength - 1;
                for(int k = 1; j < end && src.charAt(j) == pattern.charAt(k); k++)
                    j++;

                if(j == end)
                    return i;
            }
        }

        return -1;
    }
    
    public static int lastIndexOf(String src, char ch, int start, int end) {
        int result = -1;

        // Scans from end down to start inclusive, so end must be a valid index into src.
        for (int i = end; i >= start; i--) {
            if (src.charAt(i) != ch) continue;

            result = i;
            break;
        }

        return result;
    }
}
