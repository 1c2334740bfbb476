/*
 * Makes a multipart entity advertise multipart/mixed with its boundary, always declaring UTF-8 and
 * ignoring the charset argument.
 */
package com.tallavan.efm.network;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.MultipartEntity;

public class MultipartEntityMixed extends MultipartEntity {
    @Override
    protected String generateContentType(String boundary, Charset charset) {
        return "multipart/mixed; boundary=" + boundary + "; charset=UTF-8";
    }
}
