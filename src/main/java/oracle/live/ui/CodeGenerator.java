package oracle.live.ui;

import java.security.SecureRandom;

/**
 * Generates a random code.
 */
public class CodeGenerator {
    private int codeLength = 6;
    private String prefix = "";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Creates a randomised code of the configured length, starting with the prefix.
     *
     * @return the code.
     */
    public String generate() {
        // The random part fills up to codeLength. For example, prefix "AB" with length 6 gives 4
        // random characters. A prefix at least as long as codeLength yields the prefix alone.
        int randomLength = codeLength - prefix.length();
        StringBuilder code = new StringBuilder(prefix);
        final String allowedChars = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

        for (int i = 0; i < randomLength; i++) {
            // Six random characters give 32^6 = 2^30 possible codes.
            code.append(allowedChars.charAt(RANDOM.nextInt(allowedChars.length())));
        }

        return code.toString();
    }
}
