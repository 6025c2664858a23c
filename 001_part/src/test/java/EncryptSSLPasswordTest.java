/*
 * Runs EncryptSSLPassword.main with scripted standard input and checks its printed output. Two
 * equal entries print an "Encrypted password is" line whose text decrypts back under EgCrypt's
 * key, and two different entries print the mismatch message. getPassword is also called directly
 * on byte streams to pin down where an entry ends.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

import com.eg.EgCrypt;

class EncryptSSLPasswordTest {

    /**
     * Swaps System.in and System.out around the call and restores both in finally, so a throwing
     * main cannot leave the JVM's streams redirected for later tests. The autoflush PrintStream
     * makes every print reach the buffer before it is read.
     */
    private static String runMain(String input) {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(buffer, true));
            EncryptSSLPassword.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    @Test
    void matchingEntriesPrintTheAesTextThatDecryptsBack() throws Exception {
        // \S+ stops at the first whitespace, so group 1 holds only the Base64 ciphertext and not
        // the line break after it.
        Matcher m = Pattern.compile("Encrypted password is (\\S+)").matcher(runMain("s3cret!\ns3cret!\n"));
        assertTrue(m.find());
        // KEY is package-private in com.eg, so this default-package test reaches it through
        // reflection with setAccessible.
        Field key = EgCrypt.class.getDeclaredField("KEY");
        key.setAccessible(true);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec((byte[]) key.get(null), "AES"));
        assertEquals("s3cret!", new String(cipher.doFinal(Base64.getDecoder().decode(m.group(1))), StandardCharsets.UTF_8));
    }

    @Test
    void differentEntriesSayTheyDidNotMatch() {
        assertTrue(runMain("one\ntwo\n").contains("Password did not match. Please try again"));
    }

    @Test
    void getPasswordEndsAtCrLfOrEndOfInputAndGivesNullForAnEmptyLine() {
        assertArrayEquals("abc".toCharArray(), EncryptSSLPassword.getPassword(new ByteArrayInputStream("abc\r\nxyz".getBytes()), "*"));
        // A lone CR that is not followed by LF stays in the password; here only the end of input
        // ends the entry.
        assertArrayEquals("a\rb".toCharArray(), EncryptSSLPassword.getPassword(new ByteArrayInputStream("a\rb".getBytes()), "*"));
        // An empty line gives null rather than an empty array.
        assertNull(EncryptSSLPassword.getPassword(new ByteArrayInputStream("\n".getBytes()), "*"));
    }
}
