/*
 * Raises number to a non-negative power by repeated multiplication into a long and returns 1 for
 * power zero.
 */
package com.company.product.utils;

public class MathUtils {

    public static long power(int number, int power) {

        if (power == 0)
            return 1;

        if (power == 1)
            return number;

        if (power < 0) {
            return 1;
        }

        long result = 1;

        // Example: power(3, 4) multiplies 1 by 3 four times, giving 81.
        while (power > 0) {
            result = result * number;
            power--;
        }

        return result;

    }

}
