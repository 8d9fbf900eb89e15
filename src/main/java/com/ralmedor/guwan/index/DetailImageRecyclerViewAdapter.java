/*
 * Reuses the find grid's adapter unchanged. The constructor only passes the list of item maps to
 * MyRecyclerViewAdapter, so cells and click handling are inherited.
 */
package com.ralmedor.guwan.index;

import com.ralmedor.guwan.find.MyRecyclerViewAdapter;

import java.util.List;
import java.util.Map;

/**
 * The item's photos in the same grid cells as the find tab's guesses.
 */
public class DetailImageRecyclerViewAdapter extends MyRecyclerViewAdapter {

    public DetailImageRecyclerViewAdapter(List<Map<String, Object>> list) {
        super(list);
    }
}
