package com.belrito.android.common.module;

import java.util.ArrayList;
import java.util.List;

/**
 * Which in-call functions the Xsi call screen shows: 1 hold, 6 swap, 7 merge, 8 add participant,
 * 9 transfer, 10 conference.
 */
public class XsiCallFunctionManager {

    public static final int HOLD = 1;
    public static final int SWAP = 6;
    public static final int MERGE = 7;
    public static final int ADD_PARTICIPANT = 8;
    public static final int TRANSFER = 9;
    public static final int CONFERENCE = 10;

    private static XsiCallFunctionManager instance;

    private List<Integer> visibleFunctions = new ArrayList<Integer>();

    public static synchronized XsiCallFunctionManager getInstance() {
        if (instance == null) {
            instance = new XsiCallFunctionManager();
        }
        return instance;
    }

    public synchronized void updateVisibleFunctions(boolean hasConference, boolean hasBackgroundCall, boolean callControlEnabled) {
        List<Integer> functions = new ArrayList<Integer>();
        if (callControlEnabled) {
            functions.add(HOLD);
            if (hasBackgroundCall) {
                functions.add(SWAP);
                functions.add(MERGE);
            }
        }
        if (hasConference) {
            functions.add(ADD_PARTICIPANT);
        }
        if (!hasConference && !hasBackgroundCall) {
            functions.add(CONFERENCE);
        }
        functions.add(TRANSFER);
        visibleFunctions = functions;
    }

    public synchronized List<Integer> getVisibleFunctions() {
        return new ArrayList<Integer>(visibleFunctions);
    }
}
