/*
 * Marks a range of characters by start and length, with a type and a text. Equality and hash use
 * only the range and the type, so two extensions on the same span and type are equal even when
 * their texts differ.
 */
package jp.gr.java_conf.shogo.aozora;

import java.io.Serializable;

// 文字範囲の付加情報（ルビ、注記、見出し、画像、しおり等）
public class Extension implements Serializable {
	private static final long serialVersionUID = 2840539201176314581L;
	private int start;
	private int length;
	private String text;
	private int type;

	public Extension(int start, int length, String text, int type) {
		this.start = start;
		this.length = length;
		this.text = text;
		this.type = type;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * The end is exclusive: start 10 and length 3 give 13, the first character after the range.
	 */
	public int getEnd() {
		return start + length;
	}

	public String getText() {
		return text;
	}

	public int getType() {
		return type;
	}

	// テキストは比較しない（同じ位置の付加情報は置き換える）
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Extension)) {
			return false;
		}
		Extension ex = (Extension)o;
		return start == ex.start && length == ex.length && type == ex.type;
	}

	@Override
	public int hashCode() {
		// Built from the same three fields as equals, so equal extensions hash alike.
		return (start * 31 + length) * 31 + type;
	}
}
