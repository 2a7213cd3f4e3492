/*
 * Stand-in for the card, a device: not the card's software. An ITSO card image in memory that answers what
 * IsoDep.transceive sends it (through ShadowCardIsoDep, registered in robolectric.properties):
 * - DESFire native commands, for DESFire (CMD7) cards: 5A select application, F5 file settings, BD read data
 *   (chained in AF frames), 0A challenge and the AF authentication that follows, 3D write data (chained) and
 *   C7 commit. After authentication reads end with a 4-byte MAC and writes are followed by one.
 * - ISO/IEC 7816-4 APDUs, for ISO (CMD2) cards: SELECT by AID (answering an FCI 6F > A5 > C0 shell, E0 > C1..C7
 *   parameters), SELECT by path and by file id (sector n is file 0100+n), READ BINARY, GET CHALLENGE,
 *   EXTERNAL / INTERNAL AUTHENTICATE, VERIFY and UPDATE BINARY, answering 90 00 or an error status. A READ
 *   BINARY with class 04 (secure messaging) ends with an 8-byte MAC. BD read data is answered on these too.
 * Keys are left out: authentication and MACs check nothing. Writes are kept, so a later read shows them.
 * A removed card answers nothing: transceive throws TagLostException.
 */
package standin.card;

import static com.drabero.com.tlv.Tag.concatenate;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class CardImage {
    static final byte[] ISO_AID = {(byte) 0xa0, 0x00, 0x00, 0x02, 0x16, 0x49, 0x54, 0x53, 0x4f, 0x2d, 0x31};
    static final byte[] DESFIRE_AID = {(byte) 0xa0, 0x02, 0x16};
    static final int SW_OK = 0x9000;
    private static final Map<String, CardImage> CARDS = new HashMap<>();
    private static final SecureRandom RANDOM = new SecureRandom();

    public final boolean desfire;
    private final byte[] uid;
    private final Map<Integer, byte[]> sectors = new TreeMap<>();
    private final Map<Integer, byte[]> params = new TreeMap<>();
    private boolean present = true;
    private boolean authenticated;
    private byte[] challenge;
    private int current = -1;
    // a chained DESFire read or write in progress
    private byte[] readRest;
    private ByteArrayOutputStream writeData;
    private int writeSector, writeOffset, writeLength, writeExpected;

    /**
     * A card of the given type; sector 0 is the shell on ISO cards, file 0F on DESFire cards. The
     * ISO parameters start as C1 (auth object, algorithm, key, comm: 3DES secure messaging), C2
     * (algorithm, key), C3 (EF), C4 (directory length), C5 (0: anti-tear), C6 (ITSO DF file id)
     * and C7 (directory DF id).
     */
    public CardImage(boolean desfire, byte[] uid) {
        this.desfire = desfire;
        this.uid = uid;
        param(0xc1, new byte[]{3, 1, 2, 3});
        param(0xc2, new byte[]{1, 4});
        param(0xc3, new byte[]{1});
        param(0xc4, new byte[]{32});
        param(0xc5, new byte[]{0});
        param(0xc6, new byte[]{0x3f, 0x10});
        param(0xc7, new byte[]{0x3f, 0x20});
    }

    public CardImage sector(int number, byte[] data) {
        sectors.put(number, data.clone());
        return this;
    }

    public byte[] sector(int number) {
        return sectors.get(number);
    }

    /** Sets an ISO parameter of E0; null leaves it out. */
    public CardImage param(int tag, byte[] value) {
        if (value == null) params.remove(tag);
        else params.put(tag, value);
        return this;
    }

    /** A tag for this card, NFC-A with ISO-DEP; DESFire cards answer ATQA 44 03 and SAK 20. */
    public Tag tag() {
        CARDS.put(Arrays.toString(uid), this);
        Bundle nfcA = new Bundle();
        nfcA.putShort("sak", (short) 0x20);
        nfcA.putByteArray("atqa", desfire ? new byte[]{0x44, 0x03} : new byte[]{0x04, 0x00});
        return Tag.createMockTag(uid, new int[]{TagTechnology.NFC_A, TagTechnology.ISO_DEP},
                new Bundle[]{nfcA, new Bundle()}, 0);
    }

    public void remove() {
        present = false;
    }

    static CardImage forTag(Tag tag) {
        return CARDS.get(Arrays.toString(tag.getId()));
    }

    byte[] transceive(byte[] cmd) throws IOException {
        if (!present) throw new TagLostException("Tag was lost.");
        int ins = cmd[0] & 0xff;
        if (ins == 0xbd || ins == 0xaf || desfire) return nativeCommand(cmd);
        return apdu(cmd);
    }

    // region DESFire native commands: the first byte of an answer is the status, 00 or AF for more
    private byte[] nativeCommand(byte[] cmd) {
        switch (cmd[0] & 0xff) {
            case 0x5a:
                authenticated = false;
                return status(Arrays.equals(Arrays.copyOfRange(cmd, 1, 4), DESFIRE_AID) ? 0x00 : 0xa0);
            case 0xf5: {
                byte[] data = sectors.get(cmd[1] & 0xff);
                if (data == null) return status(0xf0);
                return new byte[]{0x00, 0x01, 0x00, 0x00, 0x00, (byte) data.length, (byte) (data.length >> 8), (byte) (data.length >> 16)};
            }
            case 0xbd: {
                byte[] data = sectors.get(cmd[1] & 0xff);
                if (data == null) return status(0xf0);
                int offset = le24(cmd, 2), length = le24(cmd, 5);
                if (length == 0) length = data.length - offset;
                if (offset + length > data.length) return status(0xbe);
                readRest = Arrays.copyOfRange(data, offset, offset + length);
                if (authenticated) readRest = concatenate(readRest, random(4));
                return nextReadFrame();
            }
            case 0x0a:
                challenge = random(8);
                return concatenate(new byte[]{(byte) 0xaf}, challenge);
            case 0x3d: {
                if (!sectors.containsKey(cmd[1] & 0xff)) return status(0xf0);
                writeSector = cmd[1] & 0xff;
                writeOffset = le24(cmd, 2);
                writeLength = le24(cmd, 5);
                writeExpected = writeLength + (authenticated ? 4 : 0);
                writeData = new ByteArrayOutputStream();
                return writeFrame(cmd, 8);
            }
            case 0xc7:
                return status(0x00);
            case 0xaf:
                if (readRest != null) return nextReadFrame();
                if (writeData != null) return writeFrame(cmd, 1);
                if (challenge != null && cmd.length == 17) {
                    // answer RndA rotated by one byte, as the authentication's last step does
                    challenge = null;
                    authenticated = true;
                    byte[] answer = new byte[9];
                    System.arraycopy(cmd, 2, answer, 1, 7);
                    answer[8] = cmd[1];
                    return answer;
                }
                return status(0xae);
            default:
                return status(0x1c);
        }
    }

    private byte[] nextReadFrame() {
        int n = Math.min(59, readRest.length);
        byte[] frame = concatenate(new byte[]{(byte) (readRest.length > 59 ? 0xaf : 0x00)}, Arrays.copyOf(readRest, n));
        readRest = readRest.length > 59 ? Arrays.copyOfRange(readRest, 59, readRest.length) : null;
        return frame;
    }

    private byte[] writeFrame(byte[] cmd, int from) {
        writeData.write(cmd, from, cmd.length - from);
        if (writeData.size() < writeExpected) return status(0xaf);
        byte[] data = writeData.toByteArray();
        writeData = null;
        if (data.length != writeExpected) return status(0x7e);
        byte[] sector = sectors.get(writeSector);
        if (writeOffset + writeLength > sector.length) return status(0xbe);
        System.arraycopy(data, 0, sector, writeOffset, writeLength);
        return status(0x00);
    }
    // endregion

    // region ISO/IEC 7816-4 APDUs: the answer ends with the status word
    private byte[] apdu(byte[] cmd) {
        int ins = cmd[1] & 0xff, p1 = cmd[2] & 0xff, p2 = cmd[3] & 0xff;
        byte[] data = cmd.length > 5 ? Arrays.copyOfRange(cmd, 5, 5 + (cmd[4] & 0xff)) : new byte[0];
        switch (ins) {
            case 0xa4:
                if (p1 == 0x04) {
                    if (!Arrays.equals(data, ISO_AID)) return sw(0x6a82);
                    current = -1;
                    return sw(fci(), SW_OK);
                }
                int fid = p1 == 0x08 ? u16(data, 2) : u16(data, 0);
                if (p1 == 0x08 && u16(data, 0) != u16(params.get(0xc7), 0)) return sw(0x6a82);
                if (p1 == 0x00 && params.containsKey(0xc6) && fid == u16(params.get(0xc6), 0)) {
                    current = -1;
                    return sw(SW_OK);
                }
                if (!sectors.containsKey(fid - 0x100)) return sw(0x6a82);
                current = fid - 0x100;
                return sw(SW_OK);
            case 0xb0: {
                if (current < 0) return sw(0x6986);
                byte[] sector = sectors.get(current);
                int offset = (p1 & 0x80) != 0 ? p2 : ((p1 << 8) | p2);
                int le = cmd[4] & 0xff;
                byte[] read = Arrays.copyOfRange(sector, Math.min(offset, sector.length),
                        le == 0 ? sector.length : Math.min(sector.length, offset + le));
                if ((cmd[0] & 0x0c) != 0) read = concatenate(read, random(8));
                return sw(read, SW_OK);
            }
            case 0x84:
                challenge = random(cmd[4] == 0 ? 8 : cmd[4] & 0xff);
                return sw(challenge, SW_OK);
            case 0x82:
                if (challenge == null) return sw(0x6985);
                challenge = null;
                return sw(data.length == 8 ? SW_OK : 0x6700);
            case 0x88:
                if (data.length != 8) return sw(0x6700);
                authenticated = true;
                byte[] answer = data.clone();
                for (int i = 0; i < answer.length; i++) answer[i] ^= 0x5a;
                return sw(answer, SW_OK);
            case 0x20:
                return sw(current < 0 ? 0x6986 : SW_OK);
            case 0xd6: {
                if (current < 0) return sw(0x6986);
                byte[] sector = sectors.get(current);
                if (p2 + data.length > sector.length) return sw(0x6700);
                System.arraycopy(data, 0, sector, p2, data.length);
                return sw(SW_OK);
            }
            default:
                return sw(0x6d00);
        }
    }

    private byte[] fci() {
        ByteArrayOutputStream e0 = new ByteArrayOutputStream();
        for (Map.Entry<Integer, byte[]> p : params.entrySet()) e0.writeBytes(tlv(p.getKey(), p.getValue()));
        byte[] a5 = concatenate(tlv(0xc0, sectors.get(0)), tlv(0xe0, e0.toByteArray()));
        return tlv(0x6f, tlv(0xa5, a5));
    }
    // endregion

    static byte[] tlv(int tag, byte[] value) {
        return concatenate(new byte[]{(byte) tag, (byte) value.length}, value);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] status(int status) {
        return new byte[]{(byte) status};
    }

    private static byte[] sw(int sw) {
        return sw(new byte[0], sw);
    }

    private static byte[] sw(byte[] data, int sw) {
        return concatenate(data, new byte[]{(byte) (sw >> 8), (byte) sw});
    }

    private static int le24(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16;
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xff) << 8 | (b[at + 1] & 0xff);
    }
}
