/*
 * Makes random codes of codeLength characters: the prefix, then characters drawn with SecureRandom
 * from a 32-symbol alphabet.
 */
package oracle.live.ui;

import java.security.SecureRandom;

public class ConfirmationCodeGenerator {
    private static final String CONFIRMATION_CODE_BASE = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    private static final SecureRandom random = new SecureRandom();
    private int codeLength = 6;
    private String prefix = "";

    public String generateCode() {

        // With the defaults the code is 6 random characters; a prefix longer than codeLength gives
        // a negative count, so the prefix is returned unchanged.
        int remainingLength = codeLength - prefix.length();
        StringBuilder buffer = new StringBuilder(prefix);
        for (int i = 0; i < remainingLength; i++) {
            buffer.append(CONFIRMATION_CODE_BASE.charAt(random.nextInt(CONFIRMATION_CODE_BASE.length())));
        }
        return buffer.toString();
    }

}
