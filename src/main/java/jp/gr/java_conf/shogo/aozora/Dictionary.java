/*
 * A book whose pages are built on demand from EpwingHonmon text. When a page is not yet buffered,
 * getPageText starts a DictionaryReader thread and waits for it. Afterwards it either marks the
 * book complete or takes back the last page, which may be unfinished, so that the next reader
 * carries on from it.
 */
package jp.gr.java_conf.shogo.aozora;

import android.util.Log;

public class Dictionary extends Book {

    private static final long serialVersionUID = -5384826533619935235L;

    private EpwingHonmon honmon;
    private PageText lastpage;

    public Dictionary(PageLayout layout, EpwingHonmon honmon, long block, int offset) {
        super(layout);

        this.honmon = honmon;
        lastpage = null;
        honmon.getMainFirst(block, offset);
    }

    @Override
    public int getPage() {
        if (!isCompleted()) {
            // While text remains, one extra page is reported so that callers can move forward into
            // text not read yet.
            return pages.size() + 1;
        } else {
            return pages.size();
        }
    }

    @Override
    public PageText getPageText(int index) {
        // Keeps reading until the requested index is buffered or the text runs out. An exception
        // is logged, and the loop tries again.
        while (!isCompleted() && index + 1 > getBufferdPage()) {
            DictionaryReader reader = new DictionaryReader(this, honmon, lastpage);
            reader.start();

            try {
                while (reader.isAlive()) {
                    Thread.sleep(10);
                }

                if (honmon.isComplete()) {
                    complete();
                } else {
                    // The last page is removed from the book and kept, so the next reader starts
                    // by filling it.
                    lastpage = pages.get(pages.size() - 1);
                    pages.remove(pages.size() - 1);
                }
            } catch (Exception e) {
                Log.d("Dictionary", Utility.toStack(e));
            }
        }

        return pages.get(index);
    }
}
