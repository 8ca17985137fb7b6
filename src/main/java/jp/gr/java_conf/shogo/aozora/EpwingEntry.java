package jp.gr.java_conf.shogo.aozora;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * One record of an index page. Upper layers: key and child block (4). Leaf pages: key, text
 * block (4), offset (2), heading block (4), offset (2). On leaf pages with group records (0x10)
 * each record begins with a type byte: 0x00 and 0xc0 are read by EpwingMember, 0x80 (group
 * start: length, 2 bytes, key) has no position. A length of 0 gives each key a length byte.
 */
public class EpwingEntry {
	private boolean isfinal, groupstart;
	private byte[] key;
	private EpwingMember member;
	private long[] blockno = new long[1], listno = new long[1];
	private int[] blockoffset = new int[1], listoffset = new int[1];

	public EpwingEntry(InputStream stream, boolean[] identification, int length) throws IOException {
		isfinal = identification[0];
		if (isfinal && identification[3]) {
			PushbackInputStream in = new PushbackInputStream(stream);
			int type = in.read();
			if (type == 0x80) {
				groupstart = true;
				key = EpwingHonmon.read(in, Epwing.getUnsigned(EpwingHonmon.read(in, 3)[0]));
			} else {
				in.unread(type);
				member = new EpwingMember(in);
				blockno[0] = member.getBlockno();
				blockoffset[0] = member.getBlockoffset();
				listno[0] = member.getListno();
				listoffset[0] = member.getListoffset();
			}
			return;
		}
		if (length == 0) {
			length = Epwing.getUnsigned(EpwingHonmon.read(stream, 1)[0]);
		}
		key = EpwingHonmon.read(stream, length);
		blockno[0] = Epwing.getLong(EpwingHonmon.read(stream, 4));
		if (isfinal) {
			blockoffset[0] = Epwing.getInt(EpwingHonmon.read(stream, 2));
			listno[0] = Epwing.getLong(EpwingHonmon.read(stream, 4));
			listoffset[0] = Epwing.getInt(EpwingHonmon.read(stream, 2));
		}
	}

	/**
	 * Leaf: 1 when the key begins with data, else 0. Upper layer: 1 when the key begins with
	 * data, 2 for a greater key (its block may still hold hits), 0 for a smaller key.
	 */
	public int match(byte[] data) {
		if (member != null)
			return member.match(data) ? 1 : 0;
		if (groupstart)
			return 0;
		if (Epwing.hit(key, data))
			return 1;
		if (isfinal)
			return 0;
		for (int i = 0; i < key.length && i < data.length; i++) {
			if (key[i] != data[i])
				return (key[i] & 0xff) > (data[i] & 0xff) ? 2 : 0;
		}
		return 0;
	}

	public boolean isFinal() {
		return isfinal;
	}
	public long[] getBlockno() {
		return blockno;
	}
	public int[] getBlockoffset() {
		return blockoffset;
	}
	public long[] getListno() {
		return listno;
	}
	public int[] getListoffset() {
		return listoffset;
	}

	// 同じ本文を指す項目は同じ
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof EpwingEntry))
			return false;
		EpwingEntry e = (EpwingEntry)o;
		return isfinal == e.isfinal && blockno[0] == e.blockno[0] && blockoffset[0] == e.blockoffset[0];
	}

	@Override
	public int hashCode() {
		return (int)blockno[0] * 31 + blockoffset[0];
	}
}
