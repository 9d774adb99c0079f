package net.melvirix.android.explorrando.lock;

import com.google.common.hash.Hashing;

import java.util.List;

public class LockPatternUtils {

    /**
     * The lowercase hex SHA-1 of the pattern, one byte per cell holding its index
     * (row * 3 + column), in the order the cells were drawn.
     */
    public static String patternToSha1(List<LockPatternView.Cell> pattern) {
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < bytes.length; i++) {
            LockPatternView.Cell cell = pattern.get(i);
            // Cells run 0 to 8; row 1, column 2 gives 5.
            bytes[i] = (byte) (cell.getRow() * 3 + cell.getColumn());
        }
        return Hashing.sha1().hashBytes(bytes).toString();
    }
}
