/*
 * Flattens NewLocalism entries into a single list of header rows and item rows grouped by
 * getMand_label. It keeps a map from each label to its header's index and a sorted label array,
 * for example for an index bar. Entries labelled "#" are collected separately and appended as the
 * last section.
 */
package com.valdaria.yyzst.common;

import com.valdaria.yyzst.model.LocalismItem;
import com.valdaria.yyzst.model.NewLocalism;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class LabelList {

    // sorts labels alphabetically, with "#" last
    public class LabelComparator implements Comparator<String> {

        @Override
        public int compare(String o1, String o2) {
            // "#" sorts after every other label, and everything else uses String order.
            if ("#".equals(o1)) {
                return 1;
            }
            if ("#".equals(o2)) {
               return -1;
            }
            return o1.compareTo(o2);
        }
    }

    /**
     * Header rows are built from a label, and item rows from the id as a string with 0.
     */
    private List<LocalismItem> mList = new ArrayList<>();
    private HashMap<String, Integer> mLabelMap = new HashMap<>();
    private String[] mLabels;

    public List<LocalismItem> getList() {
        return  mList;
    }

    public HashMap<String, Integer > getLabelMap() {
        return mLabelMap;
    }

    public String[] getLabels() {
        return mLabels;
    }

    /**
     * Headers are added only when the label changes, so the input must already be grouped by
     * label. For example, labels A,A,B,#,C give the list [A,id,id,B,id,C,id,#,id] and the map A→0,
     * B→3, C→5, #→7. If a label reappears later, its map entry is overwritten with the later
     * header.
     */
    public void updateList(List<NewLocalism> newLocalisms, int select) {
        // The sentinel makes the first non-"#" entry always start a header.
        String last_label = "&&&";
        List<LocalismItem> char_labels = new ArrayList<>();
        mList.clear();
        mLabelMap.clear();
        NewLocalism newLocalism = new NewLocalism();
        for(NewLocalism localism : newLocalisms) {
            if ("#".equals(localism.getMand_label())) {
                char_labels.add(new LocalismItem("" + localism.getId(), 0));
            } else {
                if (!last_label.equals(localism.getMand_label())) {
                    last_label = localism.getMand_label();
                    mLabelMap.put(last_label, mList.size());
                    mList.add(new LocalismItem(last_label));
                }
                mList.add(new LocalismItem("" + localism.getId(), 0));
            }
        }
        // The "#" header is added only when at least one such entry exists.
        if (!char_labels.isEmpty()) {
            mLabelMap.put("#", mList.size());
            mList.add(new LocalismItem("#"));
            mList.addAll(char_labels);
        }
        List<String> mapKeys = new ArrayList<String>(mLabelMap.keySet());

        Collections.sort(mapKeys, new LabelComparator());

        // For the example above this gives [A, B, C, #].
        mLabels = mapKeys.toArray(new String[mapKeys.size()]);
    }
}
