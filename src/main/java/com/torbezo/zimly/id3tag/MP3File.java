package com.torbezo.zimly.id3tag;

import com.torbezo.zimly.ZimlyLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * MP3파일을 직접 읽고 쓰기 위한 클래스.
 * ID3V1과 ID3V2를 함께 넣을 수 있고, 읽어올 수 있다. 다만, 각 태그의 형식 상 한계가 있다.
 */
public class MP3File {
	/**
	 * ID3V2태그의 Frame 들을 유지하기 위한 Map
	 */
	private HashMap<String, Frame> mFrames;
	
	/**
	 * 버퍼를 유지하는 포지션값
	 */
	private long mPosition;
	
	private ID3V1Tag mV1;
	private ID3V2Header mV2Header;
	
	/** 편집할 원본 파일 */
	private File srcFile;
	/** 편집 시 앨범 아트가 변경되었는지 여부 */
	private boolean wasChangedImage = false;
	/** 편집을 원하는 새로운 앨범 아트 */
	private File imgFile;
	/**
	 * MP3파일의 정보를 읽고 ID3V1과 V2를 기록한다. 
	 * @param srcFile
	 * @throws IOException 파일을 여는 과정에서 발생.
	 * @throws Exception ID3V2가 없으면 Exception발생
	 */
	public MP3File(File srcFile) throws IOException, Exception{
		this.srcFile = srcFile;
		making(srcFile);
	}
	
	/**
	 * MP3파일의 정보를 읽고 ID3V1과 V2를 기록한다. 
	 * @param filename
	 * @throws IOException
	 * @throws Exception
	 */
	public MP3File(String filename) throws IOException, Exception{
		srcFile = new File(filename);
		making(srcFile);

	}
	
	private void making(File src) throws IOException, Exception{
		FileInputStream fis = new FileInputStream(src);
		byte[] buf = new byte[ID3V2Header.ID3V2TAG_HEADER_SIZE];
		
		// mPosition counts bytes consumed from the file start; every later bounds check compares
		// against it.
		mPosition = fis.read(buf);
		mV2Header = new ID3V2Header(buf);
		if(!"ID3".equals(mV2Header.getLabel())){
			mV2Header = null;
			throw new Exception("ID3v2 not found exception");
		}
		if("2".equals(mV2Header.getVersion())){
			mV2Header = null;
			throw new Exception("ID3v2.2 not support exception");
		}
		if("3".equals(mV2Header.getVersion())){
			//ID3V2.3가 있다면 사용할 수 있도록 한다.
			mFrames = new HashMap<String, Frame>();
			
			buf = new byte[FrameHeader.FRAMEHEADER_SIZE];
			String id;
			
			// Header and frame headers are both 10 bytes by this code's constants, so the loop
			// stops once the frame header just read would start past the tag area; a zero or
			// out-of-range body size ends it earlier.
			while(mPosition < mV2Header.getSrcTagsize() + FrameHeader.FRAMEHEADER_SIZE){
				//프레임을 자세히 보기전에 프레임 헤더를 먼저 분석하여 태그정보를 가지고 있다면 맵에 넣는다.
				mPosition += fis.read(buf);
				FrameHeader frameheader = new FrameHeader(buf);
				
				id = frameheader.getIdentifier();
				int bodysize = frameheader.getBodySize();
				ZimlyLog.d("TagReader", "id:"+id + " size:"+bodysize);
				if(bodysize == 0) break; //바디사이즈가 0인 경우는 잘못된 파일인 경우가 있기때문에, 바로 나간다.
				//바디사이즈가 음수이거나 남은 태그 영역보다 크면 잘못된 파일이므로 바로 나간다.
				if(bodysize < 0 || bodysize > (long) mV2Header.getSrcTagsize() + ID3V2Header.ID3V2TAG_HEADER_SIZE - mPosition) break;
				byte[] body;
				if(id.equals("APIC")){
					// APIC bodies are not read into memory: the body holds the decimal file offset
					// of the image data, so write() can later seek there and copy getBodySize()
					// bytes straight from the source file.
					body = String.valueOf(mPosition).getBytes();
					mPosition += fis.skip(bodysize);
				}else{
					body = new byte[bodysize];
					mPosition += fis.read(body);
				}
				Frame frame = new Frame(frameheader, body);
				// When an identifier repeats, only the first frame is kept and counted toward the
				// tag size; later frames with that id are skipped but still consumed from the
				// stream.
				if(!mFrames.containsKey(id)){
					// The tag size is rebuilt from kept frames only, so getSrcTagsize() still
					// holds the size read from the file, which write() needs to find the audio
					// start.
					mV2Header.modifyTagsize(FrameHeader.FRAMEHEADER_SIZE + bodysize);
					mFrames.put(id, frame);
				}
			}
			fis.close();
		}else if("4".equals(mV2Header.getVersion())){
			mV2Header = null;
			throw new Exception("ID3v2.4 not support exception");
		}else{
			mV2Header = null;
			throw new Exception("Unknown tag version");
		}
	}
	
	/**ID3V2의 전체 파일을 쓴다.
	 * 만약 ID3V2가 없다면 MPEG플레임 앞에 그대로 붙인다.
	 * ID3V1은 그런 구조가 없으므로 대표적인 정보만 붙인다.
	 * @param encoding ID3V1에 태그를 입력할 때 사용할 문자열 인코딩
	 */
	public void write(String encoding){
		File destFile = new File(srcFile.getAbsolutePath()+".tmp");
	    try {
			FileOutputStream fos = new FileOutputStream(destFile);
			
			//새로운 ID3V1TAG를 만든다.
			mV1 = new ID3V1Tag(encoding);
			//기본 ID3V2가 없는 파일을 켰을때, mp3 앞에 ID3V2TAG를 기본으로 넣는다.
			int dataStartPosition = 0;
			if(mV2Header == null){
				mV2Header = new ID3V2Header();
			}else{
				//현재 파일의 시작점을 ID3V2의 헤더와 바디의 총길이자아 ID3V1 때문에 ID3V1의 크기만 들어오므로 기존 값을 이용한다.
				dataStartPosition = mV2Header.getSrcTagsize() + 10; //시작점 위치 변경
			}
			fos.write(mV2Header.getBytes());
			//변경된 Frame 정보들을 모두 넣어준다.
			RandomAccessFile raf = new RandomAccessFile(srcFile, "r");
			for(String key : mFrames.keySet()){
				Frame frame = mFrames.get(key);
				byte[] body = frame.getBody();
				if(body == null)
					continue;
				FrameHeader header = frame.getHeader();
				if("APIC".equals(header.getIdentifier())){
					/* 앨범 아트 같은 경우는 이미지의 크기가 변경될 수 있기때문에 
					 * body를 쓰는게 아니라 file에 포인터를 두고 그 점을 이용해서 새로 만든다. */
					if(wasChangedImage){
						fos.write(header.getBytes());
						fos.write(body); // 이미지의 타입정보
						FileInputStream fis = new FileInputStream(imgFile);
						byte[] imgBuf = new byte[1024];
						int len = 0;
						while((len = fis.read(imgBuf)) > 0){
							fos.write(imgBuf, 0, len);
						}
						fis.close();
					}else{
						fos.write(header.getBytes());
						// This branch needs the body to be the offset string set while reading;
						// setAlbumArt always sets wasChangedImage, so a replaced APIC never
						// reaches here.
						long pos = Long.parseLong(new String(body));
						raf.seek(pos);
						byte[] atwBuf = new byte[1024];
						//실제 데이터를 읽어와서 수정삭제함 없이 그대로 붙여넣기 한다.
						int size = 0;
						int remain = header.getBodySize();
						// Copies exactly the original body size in chunks of at most 1024 bytes,
						// so the source image bytes are reproduced unchanged.
						do{
							if(remain > 1024){
								size = raf.read(atwBuf, 0, 1024);
							}else{
								size = raf.read(atwBuf, 0, remain);
							}
							fos.write(atwBuf, 0, size);
							remain -= size;
						}while(remain > 0);
					}
				}else{
					fos.write(header.getBytes());
					fos.write(body);
				}
			}

			//데이터 영역 뒤에서 부터 음원의 데이터만 읽기위해서 처음 ID3V2 태그 크기 이후로 조작한다.
			raf.seek(dataStartPosition);
			//MPEG Frame을 본 파일에서 읽어와서 쓴다.
			byte[] buf = new byte[1024];
			int len = 0;
			while((len = raf.read(buf)) > 0){
				fos.write(buf, 0, len);
			}
			raf.close();
			
			//ID3V1을 만들기 위해서 현재 변경된 ID3V2의 프레임의 정보들을 이용한다.
			if(mFrames.containsKey(FrameHeader.TAG_ID_TITLE)){
				Frame frame = mFrames.get(FrameHeader.TAG_ID_TITLE);
				if(frame.hasBody()){
					byte[] body = frame.getBody();
					mV1.setTitle(body);
				}
			}
			if(mFrames.containsKey(FrameHeader.TAG_ID_ARTIST)){
				Frame frame = mFrames.get(FrameHeader.TAG_ID_ARTIST);
				if(frame.hasBody()){
					byte[] body = frame.getBody();
					mV1.setArtist(body);
				}
			}
			if(mFrames.containsKey(FrameHeader.TAG_ID_ALBUM)){
				Frame frame = mFrames.get(FrameHeader.TAG_ID_ALBUM);
				if(frame.hasBody()){
					byte[] body = frame.getBody();
					mV1.setAlbum(body);
				}
			}
			if(mFrames.containsKey(FrameHeader.TAG_ID_YEAR)){
				Frame frame = mFrames.get(FrameHeader.TAG_ID_YEAR);
				if(frame.hasBody()){
					byte[] body = frame.getBody();
					mV1.setYear(body);
				}
			}
			if(mFrames.containsKey(FrameHeader.TAG_ID_COMMENT)){
				Frame frame = mFrames.get(FrameHeader.TAG_ID_COMMENT);
				if(frame.hasBody()){
					byte[] body = frame.getBody();
					mV1.setComment(body);
				}
			}
			if(mFrames.containsKey(FrameHeader.TAG_ID_TRACK)){
				Frame frame = mFrames.get(FrameHeader.TAG_ID_TRACK);
				if(frame.hasBody()){
					byte[] body = frame.getBody();
					mV1.setTrack(body);
				}
			}
			if(mFrames.containsKey(FrameHeader.TAG_ID_GENRE)){
				Frame frame = mFrames.get(FrameHeader.TAG_ID_GENRE);
				if(frame.hasBody()){
					byte[] body = frame.getBody();
					mV1.setGenre(body);
				}
			}
			
			//모두 쓰고 ID3V1을 쓴다.
			RandomAccessFile raf2 = new RandomAccessFile(destFile, "rw");
			long fileLength = raf2.length();
			
			// The last 128 bytes are an ID3v1 tag when they start with "TAG"; that tag is
			// overwritten in place, otherwise a new one is appended at the end.
			raf2.seek(fileLength - 128);
			
			byte[] v1tag = new byte[3];
			raf2.read(v1tag);
			if(new String(v1tag).equals("TAG")){
				raf2.seek(fileLength - 128);
				raf2.write(mV1.getByte());
			}else{
				raf2.seek(fileLength);
				raf2.write(mV1.getByte());
			}
			raf2.close();
			
			fos.close();
			
			//최종적으로 기존의 파일을 지우고 temp 확장자의 파일을 최종으로 rename한다.
			srcFile.delete();
			destFile.renameTo(srcFile);
			ZimlyLog.i("TAG EDITOR","Edit Completed");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * ID3V2의 바디값을 ID3V2의 아이디를 이용하여 저장한다.
	 * @param frameid
	 * @param body
	 */
	public void setFrame(String frameid, byte[] body){
		// Deleting first subtracts the old frame from the tag size, so the size stays equal to the
		// sum of the frames held.
		if(mFrames.containsKey(frameid)){
			deleteFrame(frameid); //이미 같은 키값이 있다면 지우고 다시 셋팅.
		}
		int bodySize = body.length; 
		FrameHeader frameHeader = new FrameHeader(frameid, bodySize);
		Frame frame = new Frame(frameHeader, body);
		int size = bodySize + FrameHeader.FRAMEHEADER_SIZE;
		mV2Header.modifyTagsize(size);
		mFrames.put(frameid, frame);
	}
	
	/**
	 * 새로운 앨범 아트 파일을 파라미터로 입력하면 ID3V2의 변경사항을 적용한다.
	 * @param imgStr 편집할 앨범 아트의 path으로 href문자열.
	 */
	public void setAlbumArt(String imgStr){
		if(mFrames.containsKey(FrameHeader.TAG_ID_ALBUM_IMAGE)){
			deleteFrame(FrameHeader.TAG_ID_ALBUM_IMAGE);
		}
		String fileExtension = imgStr.substring(imgStr.lastIndexOf(".")+1,imgStr.length());
		byte[] bImage = new String("image/").getBytes();
		byte[] bExtension = fileExtension.getBytes();
		// Layout is one leading byte (left as 0), "image/" (6 bytes), the extension, then 3
		// trailing zero bytes; for "a.png" that is 1+6+3+3 = 13 bytes before the image data.
		byte[] body = new byte[bExtension.length + 7 + 3]; //앞의 1byte와 "image/" 6bytes, 확장자, 뒤의 3bytes를 더한 배열길이
		//적절하게 값들을 복사한다.(형식에 맞춰서..)
		for(int i=1,j=0;i < 7; i++, j++)
			body[i] = bImage[j];
		for(int i=7,j=0;i < bExtension.length+7; i++, j++)
			body[i] = bExtension[j];
		imgFile = new File(imgStr);
		//body의 전체 길이는 이미지의 포멧 정보 길이에 이미지 파일의 크기를 더한 값이다.
		int bodySize = (int) (body.length +(imgFile.length()));
		FrameHeader frameHeader = new FrameHeader(FrameHeader.TAG_ID_ALBUM_IMAGE, bodySize);
		Frame frame = new Frame(frameHeader, body);
		int size = bodySize + FrameHeader.FRAMEHEADER_SIZE;
		mV2Header.modifyTagsize(size);
		mFrames.put(FrameHeader.TAG_ID_ALBUM_IMAGE, frame);
		wasChangedImage = true;
	}
	
	/**
	 * ID3V2의 바디값을 ID3V2를 이용하여 삭제한다.
	 * 해당 바디를 가지고 있는 프레임 자체를 지운다.
	 * @param frameid
	 */
	private void deleteFrame(String frameid){
		if(mFrames.containsKey(frameid)){
			Frame frame = mFrames.get(frameid);
			FrameHeader frameHeader = frame.getHeader();
			int size = frameHeader.getBodySize() + FrameHeader.FRAMEHEADER_SIZE;
			// Negating the size undoes the amount added when the frame was stored.
			mV2Header.modifyTagsize(size * -1);
			mFrames.remove(frameid);
		}
	}
	
	/**
	 * ID3V2에서 identifier에 해당하는 프레임의 body값을 검색해서 문자열로 변환해서 반환한다.
	 * @param identifier
	 * @return ID3TAG의 body 정보. 만약 존재하지 않거나 ID3V2TAG가 아니라면 null이 된다.
	 */
	public String readFrame(String identifier){
		if(mFrames.containsKey(identifier)){
			Frame frame = mFrames.get(identifier);
			if(frame.hasBody()){
				byte[] body = frame.getBody();
				String enc = "ISO-8859-1";
				// The first body byte is the ID3v2 text encoding marker; it is stripped before
				// decoding. Any unrecognised value falls back to ISO-8859-1.
				if(body[0]== 0x00){
					enc = "ISO-8859-1";
				}else if(body[0]== 0x01){
					if(body[1]== 0xFF && body[2]== 0xFE){
						enc = "UTF-16LE";
					}else if(body[1]== 0xFE && body[2]== 0xFF){
						enc = "UTF-16BE";
					}else{
						enc = "UTF-16";
					}
				}else if(body[0]== 0x02){
					enc = "UTF-16";
				}else if(body[0]== 0x03){
					enc = "UTF-8";
				}
				byte[] tmp = new byte[body.length -1];
				for(int i=0; i< tmp.length;i++){
					tmp[i] = body[i+1];
				}
				String s = null;
				try {
					s = new String(tmp, enc);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				return s;
			}
		}
		return null;
	}
	
	public void close(){
		if(mFrames != null)
			mFrames.clear();
	}
}
