/*
 * Reversibly scrambles strings by rearranging the eight bits of each byte according to bitOrder
 * and carrying the result as Base64. encode permutes the bits and then Base64-encodes; decode2
 * Base64-decodes and then applies the inverse placement. Both return null for null or empty input
 * and use the platform default charset.
 */
package com.pelvelin.cfaexam.util;

import org.apache.commons.lang3.StringUtils;

import java.util.Base64;

public class BitPermuteBase64Codec {
    //位重排顺序（占位值，需替换为实际排列）
    private static int[] bitOrder = new int []{0, 1, 2, 3, 4, 5, 6, 7};
    private static String takeLastByte(String binary) {
        return binary.length() > 8 ? binary.substring(binary.length() - 8): binary;
    }

    private static String padBinary(String binary) {
        int i = 8 - binary.length();
        String num = binary;
        while (i > 0) {
            num = '0' + num;
            --i;
        }

        return num;
    }

    public static String decode2 (String encodedContent) {
        if (StringUtils.isEmpty(encodedContent)){
            return null;
        }

        byte[] bytes = Base64.getDecoder().decode(encodedContent);
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // toBinaryString of a negative byte has 32 digits: -1 gives thirty-two 1s, and
            // takeLastByte keeps "11111111". A non-negative byte gives a short string: 5 gives
            // "101", which is padded to "00000101".
            String binary = Integer. toBinaryString (bytes[i]);
            if (binary.length() > 8) {
                binary = takeLastByte(binary);
            } else {
                binary = padBinary(binary);
            }

            char[] binChars = binary.toCharArray();
            char[] newBinChars = new char[8];

            //重新排列
            for (int k = 0; k < 8; k++) {
                newBinChars[bitOrder[k]] = binChars[k];
            }

            // Parsing "11111111" gives 255, and byteValue wraps it back to -1.
            result[i] = Integer.valueOf(String.valueOf(newBinChars), 2).byteValue();
        }

        return new String(result);
    }

    public static String encode(String content) {
        if (StringUtils.isEmpty(content)){
            return null;
        }

        StringBuffer newBinaryString =  new StringBuffer();
        byte[] bytes = content.getBytes();
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            String binary = Integer. toBinaryString (bytes[i]);
            if (binary.length() > 8) {
                binary = takeLastByte(binary);
            } else {
                binary = padBinary(binary);
            }

            char[] binChars = binary.toCharArray();
            newBinaryString.setLength(0);
            for (int k = 0; k < binChars.length; k++) {
                newBinaryString.append(binChars[bitOrder[k]]);
            }

            result[i] = Integer.valueOf(newBinaryString.toString(), 2).byteValue();
        }

        return Base64.getEncoder().encodeToString(result);
    }
}
