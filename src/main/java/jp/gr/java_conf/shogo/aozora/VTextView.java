/*
 * Renders one page of vertical text onto a Canvas, layering ruby, emphasis dots, side lines,
 * boxes, brackets, size changes, inline images and note, bookmark and memo marks over glyphs drawn
 * by the inherited helpers. setPagetext loads a page together with its ruby extensions (through
 * updateRuby) and the list of extension start counts, and readSetting loads mark colours, mark
 * size and ruby offsets from the default shared preferences. onDraw then walks the page cell by
 * cell, starting decorations when the running character count reaches an extension start and
 * keeping a countdown of characters each decoration still covers. Open decorations are closed at
 * each line end and at page end.
 */
package jp.gr.java_conf.shogo.aozora;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.SparseArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class VTextView extends VTextBufferView {
	/**
	 * Pixel offsets read from preferences and added to the position of right-hand ruby.
	 */
	protected int rubyx;
	protected int rubyy;
    private File file;
	/**
	 * Ruby extensions keyed by character count; onDraw visits the keys in index order through
	 * exrubyidx, and null means ruby display is off.
	 */
	private SparseArray<Extension> exruby;

	/**
	 * Character counts at which extensions begin on this page, consumed in order by onDraw; onDraw
	 * reads element 0 unconditionally, so setPagetext must have run for the current page before
	 * drawing.
	 */
	private Integer[] exstarts;
	private NewOldChar newold;
	/**
	 * Current paint text size; changeFontsize changes it, and the half-size dot code restores the
	 * paint to this value afterwards.
	 */
	private int fontsize;

	private int marksize;

	private int imagemarkcolor;
	private int imagemarkfgcolor;
	private int notemarkcolor;
	private int notemarkfgcolor;
	private int bookmarkmarkcolor;
	private int bookmarkmarkfgcolor;
	private int memomarkcolor;
	private int memomarkfgcolor;
	
	public VTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.file = null;
		this.newold = null;
	}

	public VTextView(Context context, Book book, int page, File file) {
		super(context, book, page, true);
		this.file = file;
		this.newold = null;
	}

	@Override
	public void setPagetext(Book book, int index) {
		// Ruby is refreshed after the page text is set because getRubys reads pagetext.
		super.setPagetext(book, index);
		updateRuby();
		this.exstarts = pagetext.getExtensionStarts();

		fontsize = book.getLayout().getFontsize();
	}

	public void setNewOldChar(NewOldChar newold) {
		this.newold = newold;
	}

	@Override
	public void readSetting() {
		super.readSetting();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		
		// Each colour preference holds a pair separated by ':' as in the defaults; index 0 becomes
		// the mark colour and index 1 its foreground colour.
		int[] colors = ColorPreference.getColorPair(prefs.getString("imagemark", "#ff0000ff:#ff000000"));
		imagemarkcolor = colors[0];
		imagemarkfgcolor = colors[1];

		colors = ColorPreference.getColorPair(prefs.getString("notemark", "#ff00DB0A:#ff000000"));
		notemarkcolor = colors[0];
		notemarkfgcolor = colors[1];

		colors = ColorPreference.getColorPair(prefs.getString("bookmarkmark", "#ffff0000:#ff000000"));
		bookmarkmarkcolor = colors[0];
		bookmarkmarkfgcolor = colors[1];

		colors = ColorPreference.getColorPair(prefs.getString("memomark", "#fff8A400:#ff000000"));
		memomarkcolor = colors[0];
		memomarkfgcolor = colors[1];

		// The mark size is stored as a string, so a non-numeric value makes parseInt throw here.
		marksize = Integer.parseInt(prefs.getString("marksize", "5"));
		setBackgroundColor(bgcolor);
		rubyx = prefs.getInt("rubyx", 0);
		rubyy = prefs.getInt("rubyy", 0);
		// Called last so the ruby list picks up the settings just read.
		updateRuby();
	}

	/**
	 * Does nothing without a book; when ruby display is off exruby becomes null, which leaves
	 * onDraw with no ruby-extension position to match.
	 */
	public void updateRuby() {
		if (book != null) {
			RubyList rubylist = book.getRubyList();
			if (rubylist.isRubyDisplay()) {
				rubylist.setRubyList(book, pageindex, getContext());
				this.exruby = rubylist.getRubys(book, pagetext);
			} else {
				this.exruby = null;
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		// With no book or no measured size there is nothing to lay out, so only the base drawing
		// runs.
		if (book == null || width == 0 || height == 0) {
			super.onDraw(canvas);
			return;
		}

		if (scale != 1) {
			canvas.scale(scale, scale, centerX, centerY);
		}

		// startcount is the text position of the current character; it advances only on non-blank
		// cells and is compared with exstartpos and exrubypos to fire extensions.
		int startcount = pagetext.getStartCount();
		int exstartpos = this.exstarts[0];
		// -1 stands for no pending ruby extension.
		int exrubypos = -1;
		if (exruby != null && exruby.size() > 0) {
			exrubypos = exruby.keyAt(0);
		}

		String ruby = "";
		String leftruby = "";
		String splitright = "";
		String splitleft = "";
		boolean linestarted = false;		// true once a non-blank char appeared in the current line
		int line = 0;
		int row = 0;
		float sidelineStartY = 0.0f;
		float leftlineStartY = 0.0f;
		int newOldAltCode = -1;
		float newOldAltY = -1.0f;
		int exrubyidx = 0;
		float boxStartY = -1.0f;
		boolean yokochar = false;
		// Variables ending in "lines" are countdowns of non-blank characters a decoration still
		// covers; each is decremented after a character is drawn, and when one reaches zero the
		// decoration is finished.
		int sidelines = 0;
		String sidelinetype = null;
		float dx = 0.0f;
		float dy = 0.0f;
		int leftlines = 0;
		String leftlinetype = null;
		int boxlines = 0;
		int exidx = 0;
		int yokolines = 0;
		int rubylines = 0;
		int leftrubylines = 0;
		int largelines = 0;
		int scalelines = 0;
		int sizelines = 0;
		int shiftlines = 0;
		int smalllines = 0;
		String rubysrc = null;
		int lineruby = 0;
		String imagename = null;
		int dotlines = 0;
		int leftdotlines = 0;
		String dotchar = null;
		String leftdotchar = null;
		int bracketlines = 0;
		float bracketEndX = -1.0f;
		int[] bracketRows = null;
		float bracketStartX = -1.0f;
		int bracketStart = -1;
		int bracketEnd = -1;
		int boxEnd = -1;
		int sizefont = 0;
		int scalefont = 0;

		while (true) {
			// get returns a character code, -1 at the end of a line and -2 at the end of the page.
			int subcode = pagetext.get(line, row);
			if (subcode == -1) {
				// end of line: finish decorations that are still open
				if (sidelines > 0 && sidelinetype != null) {
					if (yokochar) {
						drawLine(canvas, sidelineStartY, dy+fontSpacingM, dx, sidelinetype);
					} else {
						drawLine(canvas, sidelineStartY, dy+fontSpacingM, dx+fontSpacingM, sidelinetype);
					}
					// Resetting the start to -1 makes the next line's first decorated character
					// set a new start, so a line that continues onto the next column is drawn
					// there as a new segment.
					sidelineStartY = -1.0f;
				}
				if (leftlines > 0 && leftlinetype != null) {
					drawLine(canvas, leftlineStartY, dy+fontSpacingM, dx, leftlinetype);
					leftlineStartY = -1.0f;
				}
				if (newOldAltY >= 0) {
					drawLine(canvas, newOldAltY, dy+fontSpacingM, dx+fontSpacingM/2, Character.toString((char)newOldAltCode));
					newOldAltCode = -1;
					newOldAltY = -1;
				}
				if (boxlines > 0) {
					// Only the two long sides of a box are drawn at a line end; the bottom edge is
					// drawn only where the box ends.
					canvas.drawLine(dx, boxStartY, dx, dy+fontSpacingM, mPaint);
					canvas.drawLine(dx+fontSpacingM, boxStartY, dx+fontSpacingM, dy+fontSpacingM, mPaint);
					boxStartY = -1.0f;
				}
				// Leftover ruby is flushed here only if isNewLine(line) is true; otherwise it
				// stays in ruby and keeps being drawn beside the following line's characters.
				if (ruby.length() > 0 && pagetext.isNewLine(line)) {
					drawAllRuby(canvas, ruby, dx+fontSpacingM+rubyx, dy+rubyy, fontSpacingM*1.5f, yokochar);
					ruby = "";
				}
				if (leftruby.length() > 0 && pagetext.isNewLine(line)) {
					drawAllRuby(canvas, leftruby, dx-fontSpacingM/2, dy+rubyy, fontSpacingM/2, yokochar);
					leftruby = "";
				}
				line++;
				linestarted = false;
				row = 0;
				continue;
			}
			if (subcode == -2) {
				// end of page
				if (ruby.length() > 0) {
					drawAllRuby(canvas, ruby, dx+fontSpacingM+rubyx, dy+rubyy, fontSpacingM*1.5f, yokochar);
				}
				if (leftruby.length() > 0) {
					drawAllRuby(canvas, leftruby, dx-fontSpacingM/2, dy+rubyy, fontSpacingM/2, yokochar);
				}

				// User marks are placed last so they are drawn over the text; type 20 draws a
				// bookmark mark and type 21 a memo mark, and other types are ignored.
				for (Extension e:book.getUserExtension(pagetext)) {
					PagePosition pp = pagetext.getPagePosition(e.getStart());
					float px = getTextX(pp.getRow());
					float py = getTextY(pp.getCol());
					switch (e.getType()) {
					case 20:	// bookmark
						drawMark(canvas, px+fontSpacingM, py, bookmarkmarkcolor, bookmarkmarkfgcolor, marksize);
						break;
					case 21:	// memo
						drawMark(canvas, px+fontSpacingM, py, memomarkcolor, memomarkfgcolor, marksize);
						break;
					}
				}
				return;
			}

			// Blank cells still take up a row but never advance startcount, fire extensions or
			// shorten countdowns.
			boolean burasage = Utility.isBlank(subcode);
			if (!linestarted) {
				// leading blanks of a line are skipped
				if (burasage) {
					row++;
					continue;
				}
				linestarted = true;
			}
			dx = getTextX(line);
			dy = getTextY(row);
			if (!burasage) {
				// U+3035, the lower half of the vertical kana repeat mark, is pulled up by
				// colspace plus the repeat offset so it sits against the previous cell.
				if (subcode == '\u3035') {
					dy -= colspace+fontSpacingM*getCharsetting().getRepeatOffset();
				}

				// When several extensions start at the same count, all of them are applied here;
				// exstartpos then moves to the next start, or stays on the last one, which
				// startcount has passed and so never matches again.
				if (startcount == exstartpos) {
					int extlength = exstarts.length;
					if (extlength > exidx+1) {
						exstartpos = exstarts[++exidx];
					}
					for (Extension ext:book.getExtensionByCount(pagetext, startcount)) {
						switch (ext.getType()) {
						case -1:
							// Note marks are drawn only for extensions starting on this page, not
							// for ones carried over from the previous page.
							if (ext.getStart() >= pagetext.getStartCount()) {
								drawMark(canvas, dx+fontSpacingM, dy, notemarkcolor, notemarkfgcolor, marksize);
							}
							break;
						case 0:
							rubylines = pagetext.getExLength(ext);
							ruby = ruby + pagetext.getExRuby(ext);
							break;
						case 1:
							sizelines = pagetext.getExLength(ext);
							if (largelines < sizelines) {
								largelines = sizelines;
							}
							String str = ext.getText();
							// "大" sets size factor 3, "中" sets 2 and any other text sets 1, which
							// changeFontsize turns into a pixel size.
							if ("大".equals(str)) {
								sizefont = 3;
							} else if ("中".equals(str)) {
								sizefont = 2;
							} else {
								sizefont = 1;
							}
							changeFontsize(sizefont);
							break;
						case 2:
							dotlines = pagetext.getExLength(ext);
							dotchar = ext.getText();
							break;
						case 3:
							leftdotlines = pagetext.getExLength(ext);
							leftdotchar = ext.getText();
							break;
						case 4:
							sidelines = pagetext.getExLength(ext);
							sidelinetype = ext.getText();
							sidelineStartY = dy;
							break;
						case 5:
							leftlines = pagetext.getExLength(ext);
							leftlinetype = ext.getText();
							leftlineStartY = dy;
							break;
						case 6:
							if (largelines < pagetext.getExLength(ext)) {
								largelines = pagetext.getExLength(ext);
							}
							break;
						case 7:
							lineruby = pagetext.getExLength(ext);
							break;
						case 8:
							leftrubylines = pagetext.getExLength(ext);
							leftruby = leftruby + pagetext.getExRuby(ext);
							break;
						case 9:
							splitright = ext.getText();
							break;
						case 10:
							splitleft = ext.getText();
							break;
						case 11:
							imagename = ext.getText().split(":")[0];
							break;
						case 12:
							if (ext.getStart() >= pagetext.getStartCount()) {
								drawMark(canvas, dx+fontSpacingM, dy+fontSpacingM, notemarkcolor, notemarkfgcolor, marksize);
							}
							break;
						case 13:
							shiftlines = pagetext.getExLength(ext);
							break;
						case 14:
							smalllines = pagetext.getExLength(ext);
							break;
						case 15:
							bracketlines = pagetext.getExLength(ext);

							// A bracket begun on an earlier page starts at rightX, and one ending
							// past this page is taken to reach leftstart; otherwise the ends come
							// from the characters.
							if (ext.getStart() < pagetext.getStartCount()) {
								bracketStartX = rightX;
							} else {
								bracketStartX = dx+fontSpacingM*1.5f;
							}
							if (ext.getEnd() > pagetext.getNextCount()) {
								bracketEndX = leftstart;
							}
							bracketStart = ext.getStart();
							bracketEnd = ext.getEnd();
							// The extension text holds "first:last" rows for the bracket's top and
							// bottom edges.
							bracketRows = getLineEx(ext.getText());
							break;
						case 16:
							// When yoko is 2, horizontal runs are not set up at all.
							if (yoko != 2) {
								yokolines = pagetext.getExLength(ext);
							}
							break;
						case 17:
							scalelines = (scalelines < pagetext.getExLength(ext))?pagetext.getExLength(ext):scalelines;
							scalefont = Integer.parseInt(ext.getText());
							changeFontsize(scalefont);
							break;
						case 18:
							rubysrc = ext.getText();
							break;
						case 19:
							boxlines = pagetext.getExLength(ext);
							int start = ext.getStart();
							boxEnd = ext.getEnd();
							// The top edge is drawn only when the box starts on this page.
							if (start >= pagetext.getStartCount()) {
								canvas.drawLine(dx, dy, dx+fontSpacingM, dy, mPaint);
							}
							boxStartY = dy;
							break;
						default:
							break;
						}
					}
				}
				// Ruby from the ruby list is appended to any ruby set by a type 0 extension at the
				// same count, and exrubypos moves to the next key or to -1.
				if (startcount == exrubypos) {
					Extension rubyext = exruby.valueAt(exrubyidx);
					rubylines = pagetext.getExLength(rubyext);
					ruby = ruby + pagetext.getExRuby(rubyext);
					int exrubysize = exruby.size();
					if (exrubysize > exrubyidx+1) {
						exrubypos = exruby.keyAt(++exrubyidx);
					} else {
						exrubypos = -1;
					}
				}
			}

			boolean ascii = Utility.isAscii(subcode);
			// A character is drawn horizontally inside a horizontal run, or when yoko is 0 and the
			// character is ASCII.
			if (yokolines > 0 || (yoko == 0 && ascii)) {
				yokochar = true;
			} else {
				yokochar = false;
			}

			if (ruby.length() > 0) {
				// drawRuby draws ruby beside this cell and returns the part not yet drawn; blank
				// cells also take ruby but do not shorten rubylines.
				ruby = drawRuby(canvas, ruby, rubylines, fontSpacingM+dx+rubyx, dy+rubyy, yokochar);
				if (!burasage) {
					rubylines--;
				}
			}

			if (leftruby.length() > 0) {
				leftruby = drawRuby(canvas, leftruby, leftrubylines, dx-fontSpacingM/2, dy+rubyy, yokochar);
				if (!burasage) {
					leftrubylines--;
				}
			}

			// A run of dashes or leaders ends at the first different code, and the whole run is
			// drawn as one line in that character's style, up to just above the current cell.
			if (newOldAltY >= 0 && subcode != newOldAltCode) {
				drawLine(canvas, newOldAltY, dy-colspace, dx+fontSpacingM/2, Character.toString((char)newOldAltCode));
				newOldAltCode = -1;
				newOldAltY = -1;
			}

			if (!burasage) {
		   		if (newold != null) {
		   			// The character is swapped after extensions are matched, so extension
		   			// positions follow the original text.
		   			subcode = newold.exchangeChar(subcode);
		   		}
		   		float aw = 0;
		   		if (scalelines > 0 || sizelines > 0) {
		 			// While a size or scale change is active, aw is half the growth of the line
		 			// spacing, used to shift the larger glyph back over its cell.
		 			aw = (mPaint.getFontSpacing() - fontSpacingM) / 2;
		   		}

				// Only the first matching branch draws: shifted small text, small text, horizontal
				// run, replacement string, image, normal character, then dash runs.
				if (shiftlines > 0) {
					if (rubysrc != null) {
						drawStringS(canvas, rubysrc, dx+fontSpacingM/2, dy, null, lineruby>0, largelines>0);
						rubysrc = null;
					} else {
						drawCharS(canvas, subcode, dx+fontSpacingM/2, dy, getCharSetting(subcode, startcount),
								lineruby>0, largelines>0);
					}
					shiftlines--;

				} else if (smalllines > 0) {
					if (rubysrc != null) {
						drawStringS(canvas, rubysrc, dx, dy, null, lineruby>0, largelines>0);
						rubysrc = null;
					} else {
						drawCharS(canvas, subcode, dx, dy, getCharSetting(subcode, startcount),
								lineruby>0, largelines>0);
					}
					smalllines--;

				} else if (yokolines > 0) {
					drawCharM(canvas, subcode, dx-aw, dy-aw, YOKO_CHAR, lineruby>0, largelines>0);

				} else if (rubysrc != null) {
					drawStringM(canvas, rubysrc, dx-aw, dy-aw, null, lineruby>0, largelines>0);
					rubysrc = null;

		   		} else if (imagename != null) {
		   			drawBitmap(canvas, dx, dy, imagename);
		   			drawMark(canvas, dx+fontSpacingM, dy, imagemarkcolor, imagemarkfgcolor, marksize);
		   			imagename = null;

				} else if (subcode != '\u2015' && subcode != '\u2500'
						&& subcode != '\u2026' && subcode != '\u2025') {
					if (!yokochar && ascii) {
				   		drawStringM(canvas, String.valueOf((char)subcode), dx-aw, dy-aw, null, lineruby>0, largelines>0);
		   			} else {
		   				drawCharM(canvas, subcode, dx-aw, dy-aw, getCharSetting(subcode, startcount), lineruby>0, largelines>0);
					}

				} else if (newOldAltY < 0) {
					// dashes and leaders are drawn as one line once the run ends
	   				newOldAltCode = subcode;
	   				newOldAltY = dy;
		   		}
				if (lineruby > 0) {
					lineruby--;
				}
		   		if (largelines > 0) {
		   			largelines--;
		   		}

		   		// Right-side emphasis dots sit about three quarters of a cell to the right of the
		   		// glyph.
		   		if (dotlines > 0 && dotchar != null) {
					// Small-dot characters are drawn at the current size; others are drawn at half
					// the base size and the paint is set back to fontsize afterwards.
					if (getCharsetting().isSmallDot(dotchar)) {
			   			if (yokochar) {
				   			drawCharM(canvas, dotchar.codePointAt(0), dx+fontSpacingM*0.75f+aw, dy-aw, YOKO_CHAR);
			   			} else {
			   	   			drawCharM(canvas, dotchar.codePointAt(0), dx+fontSpacingM*0.75f+aw, dy-aw, null);
			   			}
					} else {
						mPaint.setTextSize(fontsize/2);
						mfontMetrics = mPaint.getFontMetrics();

			   			if (yokochar) {
				   			drawCharM(canvas, dotchar.codePointAt(0), dx+fontSpacingM*0.9f+aw, dy+fontSpacingM/4-aw/2, YOKO_CHAR);
			   			} else {
			   	   			drawCharM(canvas, dotchar.codePointAt(0), dx+fontSpacingM*0.9f+aw, dy+fontSpacingM/4-aw/2, null);
			   			}
						mPaint.setTextSize(fontsize);
						mfontMetrics = mPaint.getFontMetrics();
					}
					dotlines--;
		   		}

		   		if (leftdotlines > 0 && leftdotchar != null) {
					if (getCharsetting().isSmallDot(leftdotchar)) {
			   			if (yokochar) {
					   		drawCharM(canvas, leftdotchar.codePointAt(0), dx-fontSpacingM*0.55f-aw, dy-aw, YOKO_CHAR);
			   			} else {
			   	   			drawCharM(canvas, leftdotchar.codePointAt(0), dx-fontSpacingM*0.55f-aw, dy-aw, null);
			   			}
					} else {
			   			mPaint.setTextSize(fontsize/2);
						mfontMetrics = mPaint.getFontMetrics();

			   			if (yokochar) {
					   		drawCharM(canvas, leftdotchar.codePointAt(0), dx-fontSpacingM*0.35f-aw, dy+fontSpacingM/4-aw/2, YOKO_CHAR);
			   			} else {
			   	   			drawCharM(canvas, leftdotchar.codePointAt(0), dx-fontSpacingM*0.35f-aw, dy+fontSpacingM/4-aw/2, null);
			   			}

			   			mPaint.setTextSize(fontsize);
						mfontMetrics = mPaint.getFontMetrics();
					}
					leftdotlines--;
		   		}

		   		if (sidelines > 0 && sidelinetype != null) {
		   			sidelines--;
		   			// The start is set here when a line end has reset it to -1.
		   			if (sidelineStartY < 0) {
		   				sidelineStartY = dy;
		   			}
		   			if (sidelines == 0) {
		   				// A horizontal character puts the side line at dx rather than at the
		   				// cell's right edge.
		   				if (yokochar) {
		   					drawLine(canvas, sidelineStartY, dy+fontSpacingM, dx, sidelinetype);
		   				} else {
		   					drawLine(canvas, sidelineStartY, dy+fontSpacingM, dx+fontSpacingM, sidelinetype);
		   				}
		   			}
		   		}

		   		if (leftlines > 0 && leftlinetype != null) {
		   			leftlines--;
		   			if (leftlineStartY < 0) {
		   				leftlineStartY = dy;
		   			}
		   			if (leftlines == 0) {
		   				drawLine(canvas, leftlineStartY, dy+fontSpacingM, dx, leftlinetype);
		   			}
		   		}

		   		if (yokolines > 0) {
		   			yokolines--;
		   		}

		   		if (bracketlines > 0) {
		   			bracketlines--;
		   			// bracketEndX keeps the smallest dx seen so far, the leftmost line of the
		   			// bracket.
		   			if (bracketEndX < 0 || bracketEndX > dx) {
		   				bracketEndX = dx;
		   			}
			   		if (bracketlines == 0) {
			   			// Rows give the edges; for example rows "2:5" with topspace 10,
			   			// fontSpacingM 20 and colspace 4 give yu 10+2*24=58 and yd 10+6*24=154.
			   			float yu = topspace + bracketRows[0] * (fontSpacingM+colspace);
				   		float yd = topspace + (bracketRows[1]+1) * (fontSpacingM+colspace);
			   			canvas.drawLine(bracketEndX, yu, bracketStartX, yu, mPaint);
			   			canvas.drawLine(bracketEndX, yd, bracketStartX, yd, mPaint);
			   			// Vertical ends are drawn only where the bracket actually starts or ends
			   			// on this page.
			   			if (bracketStart >= pagetext.getStartCount()) {
				   			canvas.drawLine(bracketStartX, yu, bracketStartX, yd, mPaint);
			   			}
			   			if (bracketEnd <= pagetext.getNextCount()) {
				   			canvas.drawLine(bracketEndX, yu, bracketEndX, yd, mPaint);
			   			}

			   			bracketEndX = -1;
			   			bracketStartX = -1;
			   		}
		   		}

		   		if (boxlines > 0) {
		   			boxlines--;
		   			if (boxStartY < 0) {
		   				boxStartY = dy;
		   			}
			   		if (boxlines == 0) {
			   			canvas.drawLine(dx, boxStartY, dx, dy+fontSpacingM, mPaint);
			   			canvas.drawLine(dx+fontSpacingM, boxStartY, dx+fontSpacingM, dy+fontSpacingM, mPaint);
			   			// The bottom edge is drawn only when the box ends on this page.
			   			if (boxEnd <= pagetext.getNextCount()) {
				   			canvas.drawLine(dx, dy+fontSpacingM, dx+fontSpacingM, dy+fontSpacingM, mPaint);
			   			}
			   		}
		   		}

		   		// Split text is drawn small, one character per half cell below the current cell,
		   		// and applies to this one character only.
		   		if (splitright.length() > 0) {
		   			for (int i = 0; i < splitright.length(); i++) {
		   				int code = splitright.codePointAt(i);
			   			drawCharS(canvas, code, dx,
				   				dy+fontSpacingM+i*(fontSpacingM/2)-fontSpacingM*0.1f,
				   				getCharsetting(code));
			   		}
		   			splitright = "";
		   		}

		   		if (splitleft.length() > 0) {
		   			for (int i = 0; i < splitleft.length(); i++) {
		   				int code = splitleft.codePointAt(i);
			   			drawCharS(canvas, code, dx+fontSpacingM*0.5f,
				   				dy+fontSpacingM+i*(fontSpacingM/2)-fontSpacingM*0.1f,
			   					getCharsetting(code));
			   		}
		   			splitleft = "";
		   		}
		   		// When a scale or size change ends while the other is still active, that other
		   		// factor is put back; otherwise factor 0 restores the base size.
		   		if (scalelines > 0) {
	   				scalelines--;
		   			if (scalelines == 0) {
		   				if (sizelines > 0) {
		   					changeFontsize(sizefont);
		   				} else {
		   					changeFontsize(0);
		   				}
		   			}
		   		}
		   		if (sizelines > 0) {
		   			sizelines--;
		   			if (sizelines == 0) {
		   				if (scalelines > 0) {
		   					changeFontsize(scalefont);
		   				} else {
		   					changeFontsize(0);
		   				}
		   			}
		   		}
		   		startcount++;
		   	}
			row++;
		}
	}

	private void changeFontsize(int factor) {
		// The offset pushes rounding away from the base size; for example base 20 with factor 3
		// gives round(20*1.18+0.5)=24, and factor -1 gives round(18.8-0.5)=18.
		float offset = factor<0?-0.5f:((factor>0?0.5f:0.0f));
		fontsize = Math.round(book.getLayout().getFontsize()*(1.0f+factor*0.06f)+offset);
		// If rounding still lands on the base size, the factor itself is added, so a non-zero
		// factor never leaves the size unchanged; factor 0 keeps the base size.
		if (fontsize == book.getLayout().getFontsize()) {
			fontsize = fontsize + factor;
		}
		mPaint.setTextSize(fontsize);
		mfontMetrics = mPaint.getFontMetrics();
	}

	// parses "start:end" into two line numbers
	private int[] getLineEx(String text) {
		// If the text has no ':' or a side is not an integer, the exception is thrown out through
		// onDraw.
		int sep = text.indexOf(':');
		return new int[]{Integer.parseInt(text.substring(0, sep)), Integer.parseInt(text.substring(sep+1))};
	}

	private void drawBitmap(Canvas canvas, float x, float y, String name) {
		try {
			// The image is read from the directory of this view's file each time the page is
			// drawn.
			BufferedInputStream in = new BufferedInputStream(new FileInputStream(file.getParent()+"/"+name));
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			BitmapDrawable image = new BitmapDrawable(bitmap);
			int w = (int)fontSpacingM;
			int h = (int)fontSpacingM;
			int left = (int)x;
			int top = (int)y;
			// fit the image into one character cell, keeping its aspect ratio
			if (bitmap.getHeight() > bitmap.getWidth()) {
				w = bitmap.getWidth()*h/bitmap.getHeight();
				left += (h-w)/2;
			} else {
				h = bitmap.getHeight()*w/bitmap.getWidth();
				top += (w-h)/2;
			}
			image.setBounds(left, top, w+left, h+top);
			image.draw(canvas);
		} catch (Exception ex) {
			// the image is simply not drawn
		}
	}

	/**
	 * Each pass steps down one cell before drawing; past the bottom it wraps to topspace and moves
	 * left by w. Passing 0 lines makes drawRuby put two ruby characters in each cell.
	 */
	private void drawAllRuby(Canvas canvas, String ruby, float x, float y, float w, boolean repeat) {
		while (ruby.length() > 0)  {
			y = y + fontSpacingM + colspace;
			if (y + fontSpacingM > height) {
				y = topspace;
				x -= w;
			}
			ruby = drawRuby(canvas, ruby, 0, x, y, repeat);
		}
	}

	/**
	 * Draws the ruby for one cell and returns the rest. When the ruby fits the characters left
	 * (length <= lines) it places one character a quarter cell down; a single last character goes
	 * at the cell top; otherwise two are stacked half a cell apart. For "abc" with 2 lines left,
	 * two are drawn and "c" is returned.
	 */
	private String drawRuby(Canvas canvas, String ruby, int lines, float dx, float dy, boolean yoko) {
		String str;
		int length = ruby.length();
		float aw = 0;
		int subcode;

		if (length <= lines) {
			subcode =  ruby.codePointAt(0);
			// A repeat mark is lifted by half its usual offset so it stays beside its ruby.
			if (subcode == '\u3035') {
				aw = (colspace+fontSpacingM*getCharsetting().getRepeatOffset())/2.0f+fontSpacingM/4;
			}
			if (yoko) {
				drawCharS(canvas, subcode, dx, dy+fontSpacingM/4-aw, YOKO_CHAR);
			} else {
				drawCharS(canvas, subcode, dx, dy+fontSpacingM/4-aw, getCharsetting(subcode));
			}
			str = ruby.substring(1);
		} else if (ruby.length() == 1) {
			subcode =  ruby.codePointAt(0);
			if (subcode == '\u3035') {
				aw = (colspace+fontSpacingM*getCharsetting().getRepeatOffset())/2.0f;
			}
			if (yoko) {
				drawCharS(canvas, subcode, dx, dy-aw, YOKO_CHAR);
			} else {
				drawCharS(canvas, subcode, dx, dy-aw, getCharsetting(subcode));
			}
			str = "";				
		} else {
			for (int i = 0; i < 2; i++) {
				subcode =  ruby.codePointAt(i);

				if (subcode == '\u3035') {
					aw = (colspace+fontSpacingM*getCharsetting().getRepeatOffset())/2.0f;
				} else {
					aw = 0;
				}
				if (yoko) {
					drawCharS(canvas, subcode, dx, dy+i*((fontSpacingM+colspace)/2)-aw, YOKO_CHAR);
				} else {
					drawCharS(canvas, subcode, dx, dy+i*((fontSpacingM+colspace)/2)-aw, getCharsetting(subcode));
				}
			}
			str= ruby.substring(2);
		}
		return str;
	}

	private void drawLine(Canvas canvas, float oldy, float y, float x, String str) {
		// The style text picks the line: "二" double, "鎖" 2-pixel dashes every 4, "破" 4-pixel
		// dashes every 8, "波" alternating half arcs, "…" and "‥" dots, anything else a solid line.
		if ("二".equals(str)) {
			canvas.drawLine(x-0.7f, oldy, x-0.7f, y, mPaint);
			canvas.drawLine(x+1.8f, oldy, x+1.8f, y, mPaint);

		} else if ("鎖".equals(str)) {
			while (oldy <= y) {
				canvas.drawLine(x, oldy, x, oldy+2, mPaint);
				oldy += 4;
			}
			
		} else if ("破".equals(str)) {
			while (oldy <= y) {
				canvas.drawLine(x, oldy, x, oldy+4, mPaint);
				oldy += 8;
			}
			
		} else if ("波".equals(str)) {
			while (oldy <= y) {
				RectF r = new RectF(x-1.0f, oldy, x+1.0f, oldy+4);
				canvas.drawArc(r, 270, 180, false, mPaint);
				oldy += 4;
				if (oldy > y) {
					break;
				}
				r = new RectF(x-1.0f, oldy, x+1.0f, oldy+4);
				canvas.drawArc(r, 90, 180, false, mPaint);
				oldy += 4;
			}

		} else if ("…".equals(str)) {
			float ddy = getSpanY()/3;
			// Dot spacing is a third of a span scaled by length/(length+colspace); for span 24,
			// length 48 and colspace 4 that is 8*48/52, about 7.4. Runs shorter than one span use
			// a third of a cell.
			ddy = ddy * (y-oldy) / (y-oldy+colspace);
			if ((y-oldy) < getSpanY()) {
				ddy = fontSpacingM/3;
			}
			oldy = oldy + fontSpacingM/6;
			float radius = fontSpacingM/20;
			while (oldy <= y) {
				canvas.drawCircle(x, oldy, radius, sPaint);
				oldy += ddy;
			}

		} else if ("‥".equals(str)) {
			float ddy = getSpanY()/2;
			ddy = ddy * (y-oldy) / (y-oldy+colspace);
			if (y-oldy < getSpanY()) {
				ddy = fontSpacingM/2;
			}
			oldy = oldy + fontSpacingM/4;

			float radius = fontSpacingM/20;
			while (oldy <= y) {
				canvas.drawCircle(x, oldy, radius, sPaint);
				oldy += ddy;
			}

		} else {
			canvas.drawLine(x, oldy, x, y, mPaint);
		}

	}

}
