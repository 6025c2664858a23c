/*
 * Reads a keystore password twice from standard input through getPassword and prints its
 * EgCrypt.AESencrypt result only if both entries match. getPassword starts a masking task on
 * another thread and reads until a line end or end of stream. It then stops masking and returns an
 * exact-length copy, or null if nothing was read or reading failed.
 */
import com.eg.EgCrypt;

import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

public class EncryptSSLPassword {
    public static void main(String[] args){
        System.out.print("Pleae enter the keystore password to be encrypted :");
        char[] password = getPassword(System.in, "*");
        // A null result means either an empty entry or a read error, and in both cases the program
        // ends before asking for confirmation.
        if(password == null){System.out.println("Please try again!"); System.exit(0);}
        System.out.print("Pleae re-enter the keystore password to be encrypted :");
        char[] passwordConfirm = getPassword(System.in, "*");
        if(passwordConfirm == null){System.out.println("Please try again!"); System.exit(0);}
        String password1 = new String(password);
        if(password1.equals(new String(passwordConfirm))){
            System.out.println("Encrypted password is "+EgCrypt.AESencrypt(password1));
        }else{
            System.out.println("Password did not match. Please try again");
        }
    }

    public static char[] getPassword(InputStream in, String mask){
        try {
            /*  Start the thread that echoes the mask string to the console while the password is typed.
             */
            MaskingThread et = new MaskingThread(mask);
            new Thread(et).start();
            char[] buffer = new char[128];
            char[] cbuf = buffer;
            int len = cbuf.length;
            int offset = 0;
            int c;
            main:
            while (true) {
                // Each byte is cast straight to a char, so no charset decoding takes place.
                switch (c = in.read()) {
                    case -1:
                    case '\n':
                        break main;
                    case '\r':
                        // a lone '\r' is kept as part of the password
                        int c2 = in.read();
                        // A '\r' followed by '\n' or by end of stream ends the input. Any other
                        // byte is pushed back so that the next loop pass reads it.
                        if ((c2 != '\n') && (c2 != -1)) {
                            if (!(in instanceof PushbackInputStream)) {
                                in = new PushbackInputStream(in);
                            }
                            ((PushbackInputStream) in).unread(c2);
                        } else {
                            break main;
                        }
                    default:
                        // len counts free slots. The 129th character drives it to -1, so the array
                        // grows to 256 and len is reset to 127, because this character takes one
                        // slot.
                        if (--len < 0) {
                            //overflow
                            cbuf = new char[offset + 128];
                            len = cbuf.length - offset - 1;
                            System.arraycopy(buffer, 0, cbuf, 0, offset);
                            Arrays.fill(buffer, ' ');
                            buffer = cbuf;
                        }
                        cbuf[offset++] = (char) c;
                        break;
                }
            }

            et.stopMasking();
            // stop masking
            if (offset == 0) {
                return null;
            }
            char[] ret = new char[offset];
            System.arraycopy(cbuf, 0, ret, 0, offset);
            // The working buffer is blanked after copying, so only ret keeps the characters.
            Arrays.fill(cbuf, ' ');

            return ret;
        }catch(Exception e){e.printStackTrace(); return null;}
    }
}
