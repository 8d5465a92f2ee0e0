/*
 * Builds a ten-character password from SecureRandom: eight characters from a fixed set of letters,
 * digits and symbols, one upper-cased letter and one digit. The two forced characters are placed
 * in one of six arrangements around the random part.
 */
package com.company.product.utils;

import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;

public class PasswordGenerator {

    /**
     * This is the length of the freely random part; the forced letter and digit add two more
     * characters.
     */
    private static final int MINIMUM_RANDOM_CHARACTERS = 8;
    private static final char[] possibleCharacters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789@#$%^&*()-_=+[{]}".toCharArray();


    public static  String generatePassword() {

        SecureRandom random = new SecureRandom();
        String randomPart = RandomStringUtils.random(MINIMUM_RANDOM_CHARACTERS, 0, possibleCharacters.length-1, false, false, possibleCharacters, random);

        //Make sure that the password has 1 upper case letter.
        String upperPart = RandomStringUtils.random(1, 0, 0, true, false, null, random).toUpperCase();
        //Make sure that the password has 1 numeric character.
        String digitPart = RandomStringUtils.random(1, 0, 0, false, true, null, random);
        // nextInt(6) gives 0 to 5, one value per ordering of the three parts, so the forced pair
        // sits either together or at both ends.
        int indices = random.nextInt(6);
        //Put upper and digit characters in random positions.
        if(indices == 0)
            return randomPart + upperPart + digitPart;
        else if(indices == 1)
            return randomPart + digitPart + upperPart;
        else if(indices == 2)
            return digitPart + upperPart + randomPart;
        else if(indices == 3)
            return digitPart + randomPart + upperPart;
        else if(indices == 4)
            return upperPart + randomPart + digitPart;
        else
            return upperPart + digitPart + randomPart;

    }
}
