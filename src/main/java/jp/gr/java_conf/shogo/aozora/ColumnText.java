/*
 * Fixed-size buffer of code points for one column of text. It keeps the length, a count of the
 * characters that Utility.isBlank does not treat as blank, and a newline flag. isBlank stays true
 * while the column is empty or holds only U+3000 ideographic spaces.
 */
package jp.gr.java_conf.shogo.aozora;

import java.io.Serializable;

public class ColumnText implements Serializable{

	private static final long serialVersionUID = -977235810654180565L;
	private int[] text;
	private int length;
	private int count;
	private boolean newline;
	private boolean isBlank;

	public ColumnText(int size){
		text = new int[size];
		length = 0;
		count = 0;
		newline = false;
		isBlank = true;
	}

	public boolean isNewline(){
		return newline;
	}

	public void setNewline(boolean newline){
		this.newline = newline;
	}

	public int length(){
		return length;
	}

	public int getCount(){
		return count;
	}

	public boolean addChar(int cp){
		text[length] = cp;
		++length;
		if(!Utility.isBlank(cp)){
			++count;
			if(isBlank){
				isBlank = false;
			}
			return true;
		}
		// Any character other than U+3000 ends blankness, even one that is not counted.
		if(isBlank && cp != 0x3000){
			isBlank = false;
		}
		return false;
	}

	public boolean deleteLastChar(){
		if(length == 0){
			return false;
		}
		if(!Utility.isBlank(text[length-1])){
			--count;
		}
		// Removing the last character can leave only U+3000 spaces, so blankness is rescanned
		// rather than kept.
		text[--length] = '\0';
		setIsBlank();
		return true;
	}

	public boolean isBlank(){
		return isBlank;
	}

	private void setIsBlank(){
		for(int i=0; i<length; i++){
			if(text[i] != 0x3000){
				isBlank = false;
				return;
			}
		}
		isBlank = true;
	}

	public int getChar(int position){
		return text[position];
	}

	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder(length);
		for(int i=0; i<length; i++){
			builder.appendCodePoint(text[i]);
		}
		return builder.toString();
	}
}
