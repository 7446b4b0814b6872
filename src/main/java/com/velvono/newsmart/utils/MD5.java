/*
 * Computes the MD5 digest of a file and returns it as lowercase hex.
 */
package com.velvono.newsmart.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 提供MD5加密算法。
 *
 *
 */
public class MD5 {
    private static final char HEX_DIGITS[] = { '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    /**
     * Two characters per byte, high nibble first: byte 0xA7 gives "a7", so a 16-byte digest gives
     * 32 characters.
     */
    public String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * Reads the file 1024 bytes at a time into the digest; any error, such as a missing file,
     * returns null instead of throwing.
     */
    public String md5sum(String filename) {
        byte[] buffer = new byte[1024];
        int numRead = 0;
        MessageDigest md5;
        try (InputStream fis = new FileInputStream(filename)) {
            md5 = MessageDigest.getInstance("MD5");
            while((numRead=fis.read(buffer)) > 0) {
                md5.update(buffer,0,numRead);
            }
            fis.close();
            return toHexString(md5.digest());
        }catch (Exception e) {
            return null;
        }
    }
}
