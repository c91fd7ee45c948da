/*
 * Checks ProjectInfoApi's request helpers against values recomputed with JDK classes or worked out
 * by hand.
 */
package com.dradazo.gbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dradazo.gbrowser.Utils.api.ProjectInfoApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ProjectInfoApiTest {
    @Test
    public void apiTokenIsRandomPrefixAndSha1OfToday() throws Exception {
        // The token must end in the 40-digit, zero-padded hex SHA-1 of today's date written as
        // yyyyMMdd in the US locale, and must start with a digit and two lowercase letters.
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(today.getBytes(StandardCharsets.UTF_8));
        String token = ProjectInfoApi.generateAPIToken();

        assertTrue(token, token.matches("[0-9][a-z]{2}[0-9a-f]{40}"));
        assertEquals(String.format("%040x", new BigInteger(1, sha1)), token.substring(3));
    }

    @Test
    public void md5KeepsLeadingZeros() {
        assertEquals("07ae153a4f9e087201edbdd5a4c12d5e", ProjectInfoApi.getMD5LowerCase("a27"));
    }

    @Test
    public void requestEncodings() {
        // The bytes 0xfb 0xff 0xbf split into the six-bit values 62, 63, 62 and 63, which
        // base64url writes as "-" and "_". The single byte "a" shows that the "=" padding is left
        // off.
        assertEquals("-_-_", ProjectInfoApi.base64url(new byte[]{(byte) 0xfb, (byte) 0xff, (byte) 0xbf}));
        assertEquals("YQ", ProjectInfoApi.base64url(new byte[]{'a'}));
        assertEquals("\"dmphpapp\"", new String(ProjectInfoApi.parseUtf8("dmphpapp"), StandardCharsets.UTF_8));

        // The time is epoch milliseconds divided by a million and rounded, so it steps once every
        // 1000 seconds. Bounding it by values read before and after the call allows for a step in
        // between.
        long before = Math.round(System.currentTimeMillis() / 1E06);
        long time = Long.parseLong(ProjectInfoApi.getCurrentTime());
        assertTrue(time >= before && time <= Math.round(System.currentTimeMillis() / 1E06));
    }
}
