/*
 * Reads one fixed-layout index member: a type byte, a key length, the key, a 4-byte block and
 * 2-byte offset for the text, then the same pair for the list position. That is 14 bytes plus the
 * key, for example 20 for a 6-byte key. match compares the stored key through Epwing.hit.
 */
package jp.gr.java_conf.shogo.aozora;

import java.io.IOException;
import java.io.InputStream;

public class EpwingMember {
	//Main charactor Flags
	private int entrytype, keylength;
	private byte[] key;
	//Honmon Block Number
	private long blockno, listblockno;
	//Hit Key Word Position
	private int blockoffset, listblockoffset;

	public EpwingMember(InputStream stream) throws IOException {
		byte[] buff = EpwingHonmon.read(stream, 2);
		entrytype = Epwing.getUnsigned(buff[0]);
		keylength = Epwing.getUnsigned(buff[1]);
		// keylength comes from one unsigned byte, so the key is at most 255 bytes.
		key = EpwingHonmon.read(stream, keylength);
		blockno = Epwing.getLong(EpwingHonmon.read(stream, 4));
		blockoffset = Epwing.getInt(EpwingHonmon.read(stream, 2));
		listblockno = Epwing.getLong(EpwingHonmon.read(stream, 4));
		listblockoffset = Epwing.getInt(EpwingHonmon.read(stream, 2));
	}

	public boolean match(byte[] data) {
		return Epwing.hit(key, data);
	}

	public long getBlockno() {
		return blockno;
	}
	public int getBlockoffset() {
		return blockoffset;
	}
	public long getListno() {
		return listblockno;
	}
	public int getListoffset() {
		return listblockoffset;
	}

	@Override
	public String toString() {
		return "EpwingMember [entrytype=" + entrytype + ", keylength="
				+ keylength + ", key=" + Epwing.getString(key, true) + ", blockno="
				+ blockno + ", blockoffset=" + blockoffset + ", listblockno="
				+ listblockno + ", listblockoffset=" + listblockoffset + "]";
	}
}
