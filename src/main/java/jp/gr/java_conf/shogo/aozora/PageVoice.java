/*
 * Immutable pair of a page number and a string for that page.
 */
package jp.gr.java_conf.shogo.aozora;

public class PageVoice {

	private int page;
	private String pageString;

	public PageVoice(int page, String pageString) {
		super();
		this.page = page;
		this.pageString = pageString;
	}

	public int getPage() {
		return page;
	}
	public String getPageString() {
		return pageString;
	}
	
}
