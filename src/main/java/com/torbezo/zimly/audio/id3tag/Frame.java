/*
 * Holds one ID3v2 frame as a header plus raw body bytes, and converts between that body and Java
 * values. The readers decode text frames, SYLT synced lyrics and APIC pictures. They walk the body
 * byte by byte past the encoding byte and the null-terminated fields, then guess the text charset
 * with UniversalDetector instead of using the encoding byte. The writers go the other way:
 * stringToBytes builds a UTF-16 body with a BOM, imageToBytes builds a JPEG picture body, and
 * getRowData joins header and body into the bytes that commit writes back.
 */
package com.torbezo.zimly.audio.id3tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.mozilla.universalchardet.UniversalDetector;

public class Frame {
    private FrameHeader header;
    private byte[] body;

    public Frame(FrameHeader header, byte[] body) {
        this.header = header;
        this.body = body;
    }
    public Frame(FrameHeader header, String textBody) {
        this.header = header;
        this.body = stringToBytes(textBody);
    }
    public Frame(FrameHeader header, byte[] imgBody, int type) {
        this.header = header;
        this.body = imageToBytes(imgBody, type);
    }

    public FrameHeader getHeader() {
        return header;
    }
    public byte[] getBody() {
        return body;
    }
    /**
     * The header bytes come first and the body follows right after them, which gives the on-disk
     * frame layout that Mp3File.commit concatenates.
     */
    public byte[] getRowData() {
        int frameSize = header.getHeaderSize() + body.length;
        byte[] result = new byte[frameSize];

        byte[] rowHeader = header.getRowData();
        System.arraycopy(rowHeader, 0, result, 0, rowHeader.length);
        System.arraycopy(body, 0, result, rowHeader.length, body.length);

        return result;
    }
    public int getFrameSize() {
        return header.getHeaderSize() + body.length;
    }

    /**
     * Only identifiers starting with 'T' are accepted. Byte 0 is the text encoding byte and is
     * skipped; the encoding it names is not used, because bytesToString detects the charset from
     * the bytes themselves.
     */
    public String getTextData(String frameKey) throws ID3TagException {
        if (frameKey.charAt(0) != 'T')
            throw new ID3TagException(frameKey + " is not a Text information frame.");

        int idx;
        byte[] val;
        String result;

        // TXXX holds a description before its value. The first loop finds the null that ends the
        // description, the second skips every following zero byte, so one- and two-byte
        // terminators are both passed, and the remaining bytes are the value.
        if("TXXX".equals(frameKey)) {
            for(idx=1; idx < body.length; idx++) {
                if(body[idx] == 0x00) break;
            }

            for(; idx < body.length; idx++) {
                if(body[idx] != 0x00) break;
            }

            val = new byte[body.length - idx];
            System.arraycopy(body, idx, val, 0, val.length);
            result = bytesToString(val);
        }
        else {
            // Other text frames are the encoding byte followed by the text, so everything from
            // byte 1 on is decoded.
            val = new byte[body.length - 1];
            System.arraycopy(body, 1, val, 0, val.length);
            result = bytesToString(val);
        }

        return result;
    }

    public String getLyricData(String frameKey) throws ID3TagException {
        if (!frameKey.equals("SYLT"))
            throw new ID3TagException(frameKey + " is not a lyric frame.");
        // 텍스트 인코딩
        int idx=0;
        // An empty body returns an empty string before byte 0 is read.
        if (body.length == 0) return "";
        // Byte 0 selects the layout: encoding 1 means two-byte characters ended by 00 00, and any
        // other value means one-byte text ended by a single 00. The content description starts at
        // offset 6, after the encoding byte, the three-byte language code, the time-stamp format
        // byte and the content-type byte.
        byte encodingType = body[idx];

        // 언어코드, 타임 포멧, 컨텐츠 형식 다음의 컨텐츠 디스크립션을 null까지 skip
        idx = skipToNull(6, encodingType);

        // 가사, 가사 시간 순차 저장
        // 텍스트 인코딩 스킵
        if (encodingType == 1) idx++;

        StringBuilder strBuff = new StringBuilder(1024);
        int sIdx, eIdx;
        byte[] val;
        // Each entry is text, its terminator, then a 4-byte big-endian time stamp; the loop stops
        // when fewer than 4 bytes remain for the stamp.
        while(idx < body.length) {
            sIdx = idx;// start idx
            int synctime = 0;

            idx = skipToNull(idx, encodingType);

            // For one-byte text skipToNull returns the index after the null; for encoding 1 it
            // returns the index of the second null byte. So idx - 2 is the last text byte in both
            // cases: text at 20..23 with 00 00 at 24..25 returns 25, giving eIdx 23.
            eIdx = idx -2;// end idx: null 종료 문자 제외

            // 텍스트 인코딩 스킵
            if (encodingType == 1) idx++;

            if (idx + 4 > body.length) break;

            // 4byte unsigned 싱크 타임 (big endian)
            synctime |= (body[idx++] & 0xFF) << 24;
            // Together with the line above, stamp bytes 00 01 25 DE assemble to 0x000125DE = 75230
            // milliseconds.
            synctime |= (body[idx++] & 0xFF) << 16;
            synctime |= (body[idx++] & 0xFF) << 8;
            synctime |= (body[idx++] & 0xFF);

            val = new byte[eIdx-sIdx+1];
            System.arraycopy(body, sIdx, val, 0, val.length);

            strBuff.append("[" + time2String(synctime) + "]" + bytesToString(val) + "\n");
        }
        return strBuff.toString();
    }
    /**
     * Formats milliseconds as minutes, seconds and hundredths: 75230 gives 1 min, 15 s and 230 ms,
     * printed "01:15.23". Minutes are never wrapped into hours.
     */
    public final String time2String(int time) {
        int min  = time / (60 * 1000);
        int sec  = time % (60 * 1000) / 1000;
        int msec = time % 1000;
        return String.format("%02d:%02d.%02d", min, sec, msec/10);
    }
    /**
     * Returns the picture bytes of an APIC body, which is laid out as encoding byte,
     * null-terminated MIME type, picture-type byte, description, then image data.
     */
    public byte[] getImageData(String frameKey) throws ID3TagException {
        if (!"APIC".equals(frameKey))
            throw new ID3TagException(frameKey + " is not a Text information frame.");

        int idx;
        byte[] val;

        for(idx=1; idx < body.length; idx++) {
            if(body[idx] == 0x00) break;
        }
        // The first increment passes the MIME type's null, the second passes the picture-type
        // byte.
        idx++; idx++;// MIME 타입 null, 그림 타입 skip

        // Encodings 1 and 2 end the description with 00 00, searched in two-byte steps. The idx++
        // then lands on the second zero, so the shared increment below passes the whole
        // terminator.
        if (body[0] == 1 || body[0] == 2) {// UTF-16 디스크립션은 0x00 0x00 으로 끝남
            for(; idx + 1 < body.length; idx += 2) {
                if(body[idx] == 0x00 && body[idx+1] == 0x00) break;
            }
            idx++;
        } else {
            for(; idx < body.length; idx++) {
                if(body[idx] == 0x00) break;
            }
        }
        idx++;// 디스크립션 null skip

        // For the body imageToBytes builds, 00 "image/jpeg" 00 03 00 followed by data, the MIME
        // null is at 11 and idx reaches 13. The description's null is found right there, and idx
        // ends at 14, where the image starts.
        if (body.length >= idx) {
            val = new byte[body.length - idx];
            System.arraycopy(body, idx, val, 0, val.length);
        } else {
            throw new ID3TagException(frameKey + " is not a Text information frame.");
        }

        return val;
    }

    /**
     * For encoding 1 it checks pairs on two-byte steps from idx and returns the index of the
     * second byte of the first 00 00 pair, or body.length when there is none. Otherwise it returns
     * the index just past the first 00, or body.length.
     */
    private int skipToNull(int idx, byte encodingType) {
        if (encodingType == 1) {
            for(; idx + 1 < body.length; idx += 2)
                if (body[idx] == 0 && body[idx+1] == 0) return idx + 1;
            return body.length;
        }
        for(; idx < body.length; ) if (body[idx++] == 0) break;
        return idx;
    }

    /**
     * The charset is detected from the bytes alone. No result, WINDOWS-1252 and KOI8-R all fall
     * back to EUC-KR, and a charset name Java cannot decode yields an empty string.
     */
    private String bytesToString(byte[] val) {
        UniversalDetector detector = new UniversalDetector(null);
        detector.handleData(val, 0, val.length);
        detector.dataEnd();

        String encoding = detector.getDetectedCharset();
        if (encoding == null) { encoding = "EUC-KR"; }
        else if(encoding.equals("WINDOWS-1252")) { encoding = "EUC-KR"; }
        else if(encoding.equals("KOI8-R")) { encoding = "EUC-KR"; }

        String textBody = "";
        try {
            textBody = new String(val, encoding);
        } catch (UnsupportedEncodingException e) {}

        return textBody;
    }

    /**
     * Builds a text-frame body: encoding byte 0x01, BOM FF FE, then the UTF-16LE text. Leading FF
     * FE pairs are dropped so only one BOM appears, but the loop always keeps the last two bytes.
     * For "A" the result is 01 FF FE 41 00, and on UnsupportedEncodingException it returns null.
     */
    public static byte[] stringToBytes(String textBody) {
        byte[] rowBody, result=null;
        try {
            rowBody = textBody.getBytes("UTF-16LE");

            int offset = 0;
            for(; offset < rowBody.length-2
                    && rowBody[offset] == (byte)0xFF
                    && rowBody[offset+1] == (byte)0xFE; offset += 2) {
            }

            result = new byte[rowBody.length - offset + 3];
            result[0] = 0x01;//UTF-16 (BOM) 인코딩 플래그
            result[1] = (byte)0xFF;
            result[2] = (byte)0xFE;
            System.arraycopy(rowBody, offset, result, 3, rowBody.length - offset);
        } catch (UnsupportedEncodingException e) {}

        return result;
    }
    /**
     * Builds an APIC body with encoding byte 0, MIME type image/jpeg, picture type 3 and an empty
     * description, followed by the image bytes as given.
     */
    public static byte[] imageToBytes(byte[] imgBody, int type) {
        byte[] result=null;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(10);

            bos.write(0x00);// 텍스트 인코딩
            bos.write("image/jpeg".getBytes("ISO-8859-1"));
            bos.write(0x00);
            bos.write(0x03);// 그림 타입
            bos.write(0x00);// 빈 디스크립션

            bos.write(imgBody);
            result = bos.toByteArray();
            bos.close();
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        }
        return result;
    }
}
