/*
 * Reads the ID3v2 tag at the start of an MP3 file into frames grouped by identifier, lets callers
 * read and replace those frames, and writes the tag back. The constructor reads the tag header,
 * and for versions 3 and 4 it parses the frames into mBodyV203, which the getters, setters and
 * commit then share. Version 2 tags keep their header but load no frames, and any other file is
 * treated as untagged. commit rebuilds the tag from the map, appends the audio that followed the
 * old tag, and swaps the result in through .new and .old files.
 */
package com.torbezo.zimly.audio.id3tag;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Mp3File {
    private File file;
    private ID3V2Header mV2Header;
    /**
     * Frames by identifier, kept in file order. The accessors read or replace only the first frame
     * of each list, but commit writes all of them. The map is null until a v3 or v4 tag is parsed
     * or a setter runs.
     */
    private HashMap<String, ArrayList<Frame>> mBodyV203;

    public Mp3File(String srcfilePath) throws ID3TagException {
        file = new File(srcfilePath);
        if(!file.exists()) throw new ID3TagException("MP3 file not found.");

        // Any IOException while reading is reported as file not found.
        try { readV2(); }
        catch(IOException e) { throw new ID3TagException("MP3 file not found."); }
    }
    private void readV2() throws IOException {
        FileInputStream fis = new FileInputStream(file);
        byte[] buf = new byte[ID3V2Header.ID3V2TAG_HEADER_SIZE];
        int position = 0;

        // position counts the bytes consumed so far, so it is the file offset of the next frame
        // header.
        position+=fis.read(buf);
        mV2Header = new ID3V2Header(buf);

        if("ID3".equals(mV2Header.getLabel())) {
            // Version 2 headers are kept so that getMp3StartPosition still skips the tag, but no
            // frames are parsed.
            if("2".equals(mV2Header.getVersion())) {//v2
                fis.close();
            }
            else if("3".equals(mV2Header.getVersion())) {//v3
                readFrame(fis, position);
            }
            else if("4".equals(mV2Header.getVersion())) {//v4
                // v2.4도 v2.3 프레임 파서로 읽음
                readFrame(fis, position);
            }
            else {//none
                // Clearing the header makes getMp3StartPosition return 0, so commit keeps the
                // whole file as audio.
                mV2Header = null;
                fis.close();
            }
        }
        else {//none
            mV2Header = null;
            fis.close();
        }
    }
    private void readFrame(FileInputStream fis, int position) throws IOException {
        mBodyV203 = new HashMap<String, ArrayList<Frame>>();

        byte[] buf = new byte[FrameHeader.FRAMEHEADER_V203_SIZE];
        FrameHeaderV03 frameHeader;
        String frameKey;
        byte[] body;
        int bodySize;

        // Parsing runs until the offset where the tag ends, which is the tag size plus the header
        // size.
        while(position < mV2Header.getSrcTagsize() + ID3V2Header.ID3V2TAG_HEADER_SIZE) {
            position += fis.read(buf);
            frameHeader = new FrameHeaderV03(buf);

            frameKey = frameHeader.getIdentifier();
            bodySize = frameHeader.getBodySize();
            if("4".equals(mV2Header.getVersion())) {// v2.4 프레임 크기는 synchsafe
                // v2.4 stores frame sizes synchsafe, 7 bits per byte: size bytes 00 00 02 01 give
                // (2 << 7) | 1 = 257, not the 513 that plain bytes would give.
                bodySize = ((buf[4] & 0x7f) << 21) | ((buf[5] & 0x7f) << 14) | ((buf[6] & 0x7f) << 7) | (buf[7] & 0x7f);
                frameHeader = new FrameHeaderV03(frameKey, bodySize);// commit이 v2.3 크기로 다시 씀
            }
            // A zero size marks padding after the last frame, and a size at or above the tag size
            // cannot fit, so either one ends parsing.
            if (bodySize <= 0 || bodySize >= mV2Header.getSrcTagsize()) break;

            if(FrameHeaderV03.TAG_ID_ALBUM_IMAGE.equals(frameKey)) {
                body = new byte[bodySize];
                position += fis.read(body);
            } else {
                body = new byte[bodySize];
                position += fis.read(body);
            }

            Frame frame = new Frame(frameHeader, body);

            // Repeated identifiers, such as several TXXX frames, build up in one list in file
            // order.
            ArrayList<Frame> frames = mBodyV203.get(frameKey);
            if(frames == null) {// 빈 배열 생성
                frames = new ArrayList<Frame>();
                mBodyV203.put(frameKey, frames);
            }
            frames.add(frame);
        }
        fis.close();
    }
    /**
     * Expects mBodyV203 to be non-null. Frames are written in HashMap key order, so their order in
     * the new tag can differ from the file's order.
     */
    public void commit() throws IOException {// frame 데이터를 모은다.
        ByteArrayOutputStream bosBody = new ByteArrayOutputStream();
        String key;
        byte[] rowData;
        for(Iterator<String> it = mBodyV203.keySet().iterator(); it.hasNext();) {
            key = it.next();
            ArrayList<Frame> frames = mBodyV203.get(key);

            for(Frame frame : frames) {
                rowData = frame.getRowData();
                if (rowData != null) bosBody.write(frame.getRowData());
            }
        }

        byte buffer[] = new byte[4096];
        int len;

        ID3V2Header newHeader = new ID3V2Header(bosBody.size()); // the tag size leaves out the header
        byte[] rowHeaderData = newHeader.getRowData();
        if(rowHeaderData != null) {
            RandomAccessFile srcFile = new RandomAccessFile(file, "r");
            // Seeking past the old tag leaves the audio, and everything after it, to be copied
            // unchanged behind the new tag.
            srcFile.seek(getMp3StartPosition());

            String absolutePath = file.getAbsolutePath();
            File destFile = new File(absolutePath + ".new");
            FileOutputStream fos = new FileOutputStream(destFile);

            //작성
            fos.write(rowHeaderData);
            bosBody.writeTo(fos); bosBody.close();

            while((len = srcFile.read(buffer)) > -1) fos.write(buffer, 0, len);
            fos.flush(); fos.close();

            srcFile.close();

            // The original is renamed to .old before .new takes its name, and .old is deleted only
            // when both renames succeed. If the first rename fails, the original stays and the
            // .new file remains beside it.
            File oldFile = new File(absolutePath + ".old");
            if(file.renameTo(oldFile)) {
                File newFile = new File(absolutePath);
                if(destFile.renameTo(newFile)) {
                    oldFile.delete();
                }
            }
        }
    }

    /**
     * Offset where the audio starts: 0 without a recognised header, otherwise tag size plus header
     * size. For example, a tag size of 4000 puts the audio at 4000 + ID3V2TAG_HEADER_SIZE.
     */
    public int getMp3StartPosition() {
        return (mV2Header == null? 0 : mV2Header.getSrcTagsize() + ID3V2Header.ID3V2TAG_HEADER_SIZE);
    }
    /**
     * Decodes only the first frame for the key. It returns "" when no frames were loaded or none
     * exist for that key, and getTextData throws if the key is not a text frame.
     */
    public String getTextValue(String frameKey) throws ID3TagException {
        String s = "";
        if (mBodyV203 == null) return s;
        ArrayList<Frame> frames = mBodyV203.get(frameKey);
        if (frames == null) return s;
        if (frames.size() == 0) return s;
        Frame frame = frames.get(0);
        s = frame.getTextData(frameKey);
        return s;
    }
    /**
     * Same lookup as getTextValue, for the first SYLT frame, giving the timed lines built by
     * getLyricData.
     */
    public String getLyric() throws ID3TagException {
        String s = "";
        if (mBodyV203 == null) return s;
        ArrayList<Frame> frames = mBodyV203.get("SYLT");
        if (frames == null) return s;
        if (frames.size() == 0) return s;
        Frame frame = frames.get(0);
        s = frame.getLyricData("SYLT");
        return s;
    }
    /**
     * Returns the image bytes of the first APIC frame, or null when there is none.
     */
    public byte[] getAlbumArt() throws ID3TagException {
        byte[] s = null;
        if (mBodyV203 == null) return s;
        ArrayList<Frame> frames = mBodyV203.get("APIC");
        if (frames == null) return s;
        if (frames.size() == 0) return s;
        Frame frame = frames.get(0);
        s = frame.getImageData("APIC");
        return s;
    }

    /**
     * Wraps the raw body bytes in a new v2.3 header sized to them. It replaces the first frame for
     * the key or adds one if the list is empty; later frames with the same key stay.
     */
    public void setFrame(String frameKey, byte[] rowData) {
        FrameHeaderV03 frameHeader = new FrameHeaderV03(frameKey, rowData.length);
        Frame frame = new Frame(frameHeader, rowData);
        if(mBodyV203 == null) mBodyV203 = new HashMap<String, ArrayList<Frame>>();
        ArrayList<Frame> frames = mBodyV203.get(frameKey);
        if (frames == null) {
            frames = new ArrayList<Frame>();
            mBodyV203.put(frameKey, frames);
        }
        if (frames.size() == 0) {
            frames.add(frame);
        } else {
            frames.set(0, frame);
        }
    }
    public void setTextFrame(String frameKey, String strData) {
        final byte[] rowData = Frame.stringToBytes(strData);
        setFrame(frameKey, rowData);
    }
    /**
     * The stored body is the JPEG APIC body built by imageToBytes, placed under frameKey through
     * setFrame.
     */
    public void setImageFrame(String frameKey, byte[] strData) {
        final byte[] rowData = Frame.imageToBytes(strData, 0);
        setFrame(frameKey, rowData);
    }
}
