/*
 * STAND-IN for the TV's own adb daemon (adbd with network debugging on), which cannot be had here.
 * Run: java stubs/Adbd.java [--no-answer]
 * Listens on 127.0.0.1:5555 and speaks the adb wire protocol far enough for SelfAdb (dadb): the
 * connect handshake, RSA key auth (an unknown public key is accepted once, as a person tapping
 * "allow" on the TV would; --no-answer leaves the prompt unanswered instead), and "shell" streams.
 * It prints each shell command it receives and runs nothing.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adbd {
    static final int CNXN = 0x4e584e43, AUTH = 0x48545541, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            CLSE = 0x45534c43, WRTE = 0x45545257;
    static final int TOKEN = 1, SIGNATURE = 2, RSAPUBLICKEY = 3;
    /** DigestInfo head of a SHA-1 hash: adb signs the 20-byte token as if it were that hash. */
    static final byte[] SHA1_INFO = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14};
    static final List<PublicKey> allowed = new CopyOnWriteArrayList<>();
    static boolean answer = true;

    public static void main(String[] args) throws Exception {
        answer = !Arrays.asList(args).contains("--no-answer");
        ServerSocket ss = new ServerSocket(5555, 16, InetAddress.getLoopbackAddress());
        System.out.println("adbd stand-in listening on 127.0.0.1:5555");
        while (true) {
            Socket s = ss.accept();
            new Thread(() -> { try (s) { serve(s); } catch (Exception e) { System.out.println("link closed: " + e); } }).start();
        }
    }

    record Msg(int cmd, int arg0, int arg1, byte[] data) {}

    static Msg read(DataInputStream in) throws IOException {
        ByteBuffer h = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        in.readFully(h.array());
        int cmd = h.getInt(), a0 = h.getInt(), a1 = h.getInt(), len = h.getInt();
        byte[] d = new byte[len];
        in.readFully(d);
        return new Msg(cmd, a0, a1, d);
    }

    static synchronized void send(OutputStream out, int cmd, int a0, int a1, byte[] d) throws IOException {
        int sum = 0;
        for (byte b : d) sum += b & 0xff;
        ByteBuffer h = ByteBuffer.allocate(24 + d.length).order(ByteOrder.LITTLE_ENDIAN);
        h.putInt(cmd).putInt(a0).putInt(a1).putInt(d.length).putInt(sum).putInt(~cmd).put(d);
        out.write(h.array());
        out.flush();
    }

    static void serve(Socket s) throws Exception {
        DataInputStream in = new DataInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        Msg m = read(in);
        if (m.cmd != CNXN) return;
        int version = m.arg0, maxData = m.arg1;
        byte[] token = new byte[20];
        new SecureRandom().nextBytes(token);
        send(out, AUTH, TOKEN, 0, token);
        while (true) {                                   // key auth
            m = read(in);
            if (m.cmd != AUTH) return;
            if (m.arg0 == SIGNATURE && known(token, m.data)) break;
            if (m.arg0 == SIGNATURE) { send(out, AUTH, TOKEN, 0, token); continue; }
            if (m.arg0 == RSAPUBLICKEY) {
                String key = new String(m.data, StandardCharsets.US_ASCII).trim();
                System.out.println("allow USB debugging? key " + key.substring(key.indexOf(' ') + 1).replace("\0", ""));
                if (!answer) { System.out.println("(nobody answers)"); in.readAllBytes(); return; }
                allowed.add(parseKey(key.split(" ")[0].replace("\0", "")));
                System.out.println("allowed");
                break;
            }
        }
        send(out, CNXN, version, maxData, "device::ro.product.name=standin;features=shell_v2\0".getBytes(StandardCharsets.US_ASCII));
        int nextId = 1;
        while (true) {                                   // streams
            m = read(in);
            if (m.cmd != OPEN) continue;                 // OKAY / CLSE of streams we already closed
            String dest = new String(m.data, StandardCharsets.UTF_8).replace("\0", "");
            int id = nextId++;
            String cmd = dest.substring(dest.indexOf(':') + 1);
            System.out.println("shell: " + cmd);
            send(out, OKAY, id, m.arg0, new byte[0]);
            // shell v2 answers with packets (id, length, payload); 3 = exit with its code
            if (dest.startsWith("shell,v2")) send(out, WRTE, id, m.arg0, new byte[]{3, 1, 0, 0, 0, 0});
            send(out, CLSE, id, m.arg0, new byte[0]);
        }
    }

    /** Does the signature of the token come from a key already allowed? */
    static boolean known(byte[] token, byte[] sig) {
        byte[] signed = new byte[SHA1_INFO.length + token.length];
        System.arraycopy(SHA1_INFO, 0, signed, 0, SHA1_INFO.length);
        System.arraycopy(token, 0, signed, SHA1_INFO.length, token.length);
        for (PublicKey k : allowed) {
            try {
                Signature v = Signature.getInstance("NONEwithRSA");
                v.initVerify(k);
                v.update(signed);
                if (v.verify(sig)) return true;
            } catch (Exception ignored) {}
        }
        return false;
    }

    /** adb's public key: base64 of {len, n0inv, n[len], rr[len], e}, words little-endian. */
    static PublicKey parseKey(String b64) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Base64.getDecoder().decode(b64)).order(ByteOrder.LITTLE_ENDIAN);
        int words = b.getInt();
        b.getInt();
        byte[] n = new byte[words * 4];
        b.get(n);
        b.position(b.position() + words * 4);
        int e = b.getInt();
        byte[] be = new byte[n.length + 1];                 // leading 0: positive
        for (int i = 0; i < n.length; i++) be[n.length - i] = n[i];
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(be), BigInteger.valueOf(e)));
    }
}
