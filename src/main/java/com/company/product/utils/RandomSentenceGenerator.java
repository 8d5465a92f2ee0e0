/*
 * Builds filler text with the requested number of sentences. Each sentence is article, noun, verb,
 * preposition, article, noun, with its first character upper-cased and a trailing period and
 * space. Every word is picked through rand, which draws from one shared static Random.
 */
package com.company.product.utils;

import java.util.Random;

public class RandomSentenceGenerator {

    private static final String SPACE = " ";
    private static final String PERIOD = ".";

    /**
     * Serves as the index bound for every word list, so it has to equal each array's length, which
     * is five.
     */
    private final static int WORDS_PER_SENTENCE = 5;

    private static final String[] article = new String[]{
            "the\\", "a\\", "one\\", "some\\", "any\\"
    };

    private static final String[] noun = new String[]{
            "b'o\"y", "g'i\"rl", "d'o\"g", "t'o\"wn", "c'a\"r"
    };
    private static final String[] verb = new String[]{
            "drove", "jumped", "ran", "walked", "skipped"
    };
    private static final String[] preposition = new String[]{

            "to", "from", "over", "under", "on"
    };

    static Random r = new Random();

    public static String giveMeWords(int sentences){

        String result ="";

        // Zero or a negative count gives an empty string.
        for (int i =0; i < sentences; i++){
            String sentence = article[ rand(WORDS_PER_SENTENCE) ];
            char c = sentence.charAt(0);    // first character
            sentence = sentence.replace(c, Character.toUpperCase(c));

            sentence += SPACE + noun[ rand(WORDS_PER_SENTENCE) ] + SPACE;
            sentence += verb[ rand(WORDS_PER_SENTENCE) ] + SPACE + preposition[ rand(WORDS_PER_SENTENCE) ];
            sentence += SPACE + article[ rand(WORDS_PER_SENTENCE) ] + SPACE + noun[ rand(WORDS_PER_SENTENCE) ];
            sentence += PERIOD + SPACE;

            result+=sentence;
        }


        return result;
    }

    private static int rand(int max)
    {
        // nextInt() can be negative and % keeps the sign, so a negative remainder is shifted up by
        // max; -7 % 5 is -2, which becomes 3.
        int ri = r.nextInt() % max;
        if (ri < 0)
            ri += max;

        return ri;
    }

}
