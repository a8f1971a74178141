/*
 * Builds digit strings from one shared SecureRandom; each position draws 0 to 9 independently, so
 * leading zeros occur, and a len of 0 or less gives "".
 */
package com.renreria.util.math;

import java.security.SecureRandom;

/**
 * 数值工具。
 */
public class MathUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** len 位随机数字串 */
    public static String doCreateRandomCode(int len) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < len; i++) {
            code.append(RANDOM.nextInt(10));
        }
        return code.toString();
    }
}
