/*
 * Accumulates a selection as a numeric id, a display word and a direction type, folding each
 * further fragment into the current state through add. INDEX and REVERSE fragments either replace
 * the state outright or, in range mode, add their id minus one and join the words with "から". NEXT
 * and PREVIOUS fragments join words with "の" and add or subtract their id as an offset, flipping
 * the direction when the result drops below zero.
 */
package jp.gr.java_conf.shogo.aozora;

public class SelectedIdVoice {
	public static final int TYPE_INDEX = 0;
	public static final int TYPE_NEXT = 1;
	public static final int TYPE_PREVIOUS = 2;
	public static final int TYPE_REVERSE = 3;

	/**
	 * -1 marks an unset id (default constructor); add treats -1 and -2 specially in range mode.
	 */
	private int id;
	private String word;
	private int type;

	public SelectedIdVoice() {
		this.id = -1;
		this.word = "";
		this.type = TYPE_INDEX;
	}

	public SelectedIdVoice(final int id, final String word, final int type) {
		this.id = id;
		this.word = word;
		this.type = type;
	}

	public int getId() {
		return this.id;
	}

	public String getWord() {
		return this.word;
	}

	public int getType() {
		return this.type;
	}

	public boolean isBlank() {
		return this.word.length() == 0;
	}

	public void add(final SelectedIdVoice selectedIdVoice) {
		this.add(selectedIdVoice, false);
	}

	/**
	 * isrange only affects INDEX/REVERSE fragments; for NEXT/PREVIOUS the flag is ignored.
	 */
	public void add(final SelectedIdVoice selectedIdVoice, final boolean isrange) {
		if (selectedIdVoice.type == TYPE_INDEX || selectedIdVoice.type == TYPE_REVERSE) {
			if (isrange) {
				if (this.id == -2) {
					this.id -= selectedIdVoice.id - 1;
					this.type = TYPE_REVERSE;
				} else if (this.id == -1) {
					// Example: from id -1, adding INDEX 3 gives id 2 and word "3"; then adding
					// INDEX 5 gives id 2+4=6 and word "3から5".
					this.id = selectedIdVoice.id - 1;
				} else {
					this.id += selectedIdVoice.id - 1;
				}
				if (this.word.length() == 0)
					this.word = selectedIdVoice.id + this.word;
				else
					this.word += "から" + selectedIdVoice.id;
			} else {
				this.id = selectedIdVoice.id;
				this.word = selectedIdVoice.word;
				this.type = selectedIdVoice.type;
			}
		} else {
			if (this.word.length() == 0)
				this.word = selectedIdVoice.word;
			else
				this.word += "の" + selectedIdVoice.word;
			if (selectedIdVoice.type == TYPE_PREVIOUS) {
				// Opposite direction subtracts: NEXT 2 plus PREVIOUS 5 gives -3, stored as 3 with
				// type PREVIOUS; a result of exactly 0 keeps type NEXT.
				if (this.type == TYPE_NEXT) {
					this.id -= selectedIdVoice.id;
					if (this.id < 0) {
						this.id = Math.abs(this.id);
						this.type = TYPE_PREVIOUS;
					}
				} else {
					if (this.id == -1) {
						this.id = selectedIdVoice.id;
						this.type = TYPE_PREVIOUS;
					} else {
						this.id += selectedIdVoice.id;
						this.type = TYPE_PREVIOUS;
					}
				}
			} else {
				if (this.type == TYPE_PREVIOUS) {
					this.id -= selectedIdVoice.id;
					if (this.id < 0) {
						this.id = Math.abs(this.id);
						this.type = TYPE_NEXT;
					}
				} else {
					if (this.id == -1) {
						this.id = selectedIdVoice.id;
						this.type = TYPE_NEXT;
					} else {
						this.id += selectedIdVoice.id;
						this.type = TYPE_NEXT;
					}
				}
			}
		}
	}
}
