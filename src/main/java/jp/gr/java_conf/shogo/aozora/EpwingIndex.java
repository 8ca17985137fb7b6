/*
 * Parses one index block from a stream positioned at its start: a flag byte, an entry length, a
 * 2-byte count, then that many EpwingEntry records. search picks the entries that match a key.
 */
package jp.gr.java_conf.shogo.aozora;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

public class EpwingIndex {
	//INDEX HEADER
	private boolean[]identification;
	private int length, entrycount;
	//ENTRY
	private ArrayList<EpwingEntry> entry;
	public EpwingIndex(InputStream stream) throws IOException {
		byte[] buff = EpwingHonmon.read(stream, 2);
		identification = new boolean[4];
		// The four high bits of the first byte become flags, highest bit first.
		identification[0] = ((buff[0] & 0x80) & 0xff) == 0x80;
		identification[1] = ((buff[0] & 0x40) & 0xff) == 0x40;
		identification[2] = ((buff[0] & 0x20) & 0xff) == 0x20;
		identification[3] = ((buff[0] & 0x10) & 0xff) == 0x10;
		length = Epwing.getUnsigned(buff[1]);
		entrycount = Epwing.getInt(EpwingHonmon.read(stream, 2));
		entry = new ArrayList<EpwingEntry>(entrycount);
		for (int i = 0; i < entrycount; i++) {
			entry.add(new EpwingEntry(stream, identification, length));
		}
	}

	/**
	 * Collects the run of entries whose match gives 1, without duplicates. An entry giving 2 is
	 * added and ends the scan, as does any other status after a run. With no match, it returns
	 * null when the top flag is set; otherwise it returns the last entry, so the caller descends
	 * into it. An empty block also gives null.
	 */
	public ArrayList<EpwingEntry> search(byte[] key) {
		int status;
		ArrayList<EpwingEntry> result = new ArrayList<EpwingEntry>();
		for (EpwingEntry e : entry) {
			status = e.match(key);
			if (status == 1 && !result.contains(e)) {
				result.add(e);
			} else if (status == 2) {
				result.add(e);
				break;
			} else if (status != 1 && result.size() > 0) {
				break;
			}
		}
		if (result.size() > 0) {
			return result;
		} else if (identification[0]) {
			return null;
		} else if (entry.size() > 0) {
			result.add(entry.get(entry.size() - 1));
			return result;
		} else {
			return null;
		}
	}
	@Override
	public String toString() {
		return "EpwingIndex [identification=" + Arrays.toString(identification)
				+ ", length=" + length + ", entrycount=" + entrycount
				+ ", entry=" + entry + "]";
	}
}
