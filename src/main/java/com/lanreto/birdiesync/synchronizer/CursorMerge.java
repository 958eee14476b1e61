package com.lanreto.birdiesync.synchronizer;

import android.database.Cursor;

/**
 * Walks two cursors sorted by a numeric key in ascending order, like a merge join: each step
 * tells whether the current key is only on the left, only on the right or on both.
 */
public class CursorMerge {
    enum MatchState {LEFT, RIGHT, BOTH}

    private final Cursor left;
    private final Cursor right;
    private final int leftKey;
    private final int rightKey;
    private MatchState state;

    CursorMerge(Cursor left, String[] leftKeys, Cursor right, String[] rightKeys) {
        this.left = left;
        this.right = right;
        this.leftKey = left.getColumnIndexOrThrow(leftKeys[0]);
        this.rightKey = right.getColumnIndexOrThrow(rightKeys[0]);
    }

    /**
     * Moves past the rows of the last step; false when both cursors are exhausted.
     */
    boolean advance() {
        if (state == null) {
            left.moveToFirst();
            right.moveToFirst();
        } else {
            if (state != MatchState.RIGHT)
                left.moveToNext();
            if (state != MatchState.LEFT)
                right.moveToNext();
        }
        boolean hasLeft = !left.isAfterLast();
        boolean hasRight = !right.isAfterLast();
        if (!hasLeft && !hasRight)
            return false;
        if (!hasRight)
            state = MatchState.LEFT;
        else if (!hasLeft)
            state = MatchState.RIGHT;
        else {
            long difference = Long.compare(left.getLong(leftKey), right.getLong(rightKey));
            state = difference < 0 ? MatchState.LEFT : difference > 0 ? MatchState.RIGHT : MatchState.BOTH;
        }
        return true;
    }

    MatchState currentState() {
        return state;
    }
}
