/*
 * Derives a short code from a PIN string. Each character gets a position-dependent weight below
 * 100. The squared weights are multiplied by the salt's integer value, and the sum is kept to
 * eight digits. Digits of that sum that occur in the salt are then swapped for letters.
 */
package com.solmetra.psomobile.security;

public class PinChecksum {
    public static String computeCode(String pin) {

        StringBuilder newCode = new StringBuilder();
        String CAPS_SALT = "3783";

        int[] ints = toWeights(pin);

        int total = 0;
        for (int i = 0; i < ints.length; ++i) {
            // Precedence applies % 1000000 to the whole product, so each term is below 1000000.
            // Example: weight 52 gives 2704 · 3783 = 10229232, which keeps 229232.
            total += (ints[i] * ints[i]) * Integer.parseInt(CAPS_SALT) % 1000000;
        }

        // Keeps at most eight digits without zero padding, so a smaller total gives a shorter
        // code.
        String newCodeFinal = String.valueOf(total % 100000000);

        // Digits that occur in the salt are replaced by letters
        for (int idx = 0; idx < newCodeFinal.length(); ++idx) {
            if (-1 != CAPS_SALT.indexOf(newCodeFinal.charAt(idx))) {
                // The letter index is the digit squared times its 1-based position, mod 26.
                // Example: a '7' at index 2 gives 49 · 3 = 147, and 147 mod 26 = 17, which is 'R'.
                int ascii = (((newCodeFinal.charAt(idx) - '0') * (newCodeFinal.charAt(idx) - '0')) * (idx + 1)) % 26;
                newCode.append((char) ('A' + ascii));
            } else {
                newCode.append(newCodeFinal.charAt(idx));
            }
        }
        return newCode.toString();
    }

    private static int[] toWeights(String pin) {
        char[] chars = pin.toCharArray();
        int[] ints = new int[chars.length];
        for (int i = 0; i < chars.length; i++) {
            ints[i] = weightChar(chars[i], i);
        }
        return ints;
    }

    private static int weightChar(char ch, int idx) {
        String CAPS_SALT = "3783";
        // Character code times 2^idx; for example '1' (49) at index 0, plus the first salt digit
        // 3, gives 52.
        double r = ch * Math.pow(2, idx);
        // Every third position adds the next salt digit, cycling through all four.
        if (0 == idx % 3) {
            int salt = CAPS_SALT.charAt((idx / 3) % 4) - '0';
            r += salt;
        }
        return (int) (r % 100);
    }
}
