/*
 * Node processor whose own JSON is an all-zero rectangle and whose children are the root views of
 * the ad sessions. It takes each session's view e() from the registry's c() collection and keeps
 * only views that pass f.c. It reduces each kept view to its root, skips roots it has already seen
 * and inserts each new root in ascending order of f.a. Each root is then handed to the caller's
 * processor together with delegate, which handles the root's subtree.
 */
package com.iab.omid.library.supershipjp.c;

import android.view.View;

import com.iab.omid.library.supershipjp.d.f;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class c implements a {
    /**
     * Handed to the processor with every root.
     */
    private final a delegate;

    public c(a delegate) {
        this.delegate = delegate;
    }

    @Override
    public JSONObject a(View view) {
        // Ignores the view and returns the result of d.b.a(0, 0, 0, 0).
        return com.iab.omid.library.supershipjp.d.b.a(0, 0, 0, 0);
    }

    @Override
    public void a(View view, JSONObject referenceJson, a.a_2 processor, boolean viewIsRoot) {
        List<View> roots = new ArrayList<View>();

        com.iab.omid.library.supershipjp.b.a registry = com.iab.omid.library.supershipjp.b.a.a();
        // A null registry reports no roots.
        if (registry != null) {
            Collection<com.iab.omid.library.supershipjp.adsession.a> contexts = registry.c();

            // Compares by reference, so two root views that are equal() but distinct objects are
            // both kept. The capacity is sized for all sessions.
            final Map<View, View> rootMap = new IdentityHashMap<View, View>(contexts.size() * 2 + 3);

            // collect the distinct root views, kept in ascending z order
            for (com.iab.omid.library.supershipjp.adsession.a context : contexts) {
                View adView = context.e();
                if (adView == null || !f.c(adView)) {
                    continue;
                }

                View root = adView.getRootView();
                if (root == null) {
                    continue;
                }

                // avoid double processing
                if (rootMap.containsKey(root)) {
                    continue;
                }
                rootMap.put(root, root);

                // Insertion sort: the loop steps back past roots with a strictly greater f.a
                // value, so equal values keep their encounter order. Example: with values [1, 3]
                // and a new 2, the index goes 2 to 1, giving [1, 2, 3].
                float z = f.a(root);
                int index = roots.size();

                while (index > 0) {
                    if (f.a(roots.get(index - 1)) > z) {
                        index--;
                    } else {
                        break;
                    }
                }
                roots.add(index, root);
            }
        }

        // report all roots
        for (View aView : roots) {
            // Each root is reported once, in sorted order, with the same referenceJson.
            processor.a(aView, delegate, referenceJson);
        }
    }
}
