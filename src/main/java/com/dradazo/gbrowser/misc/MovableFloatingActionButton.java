/*
 * A draggable button that also opens and closes a menu. It handles its own touches: a press
 * records where the finger and the button are, each move puts the button under the finger inside
 * the parent and brings the open sub-buttons along, and a release that moved less than the
 * tolerance on both axes counts as a click, which toggles the menu. Sub-buttons join through
 * addSubItem, and setSubItemsShow keeps a separate hidden set that decides which of them appear
 * and take a slot.
 */
package com.dradazo.gbrowser.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A floating button that moves when dragged, its open sub-buttons following it, and opens or closes its
 * sub-buttons when tapped.
 */
public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {
    /**
     * Pixels the finger may travel between press and release and still count as a tap; the test's
     * 2-pixel tap counts, and its 100-pixel drag does not.
     */
    private static final float CLICK_DRAG_TOLERANCE = 10;

    private final List<MovableFloatingActionSubButton> subItems = new ArrayList<>();
    /**
     * Sub-buttons left out of both opening and layout; as a set, repeated hide or show calls for
     * the same button change nothing more.
     */
    private final Set<MovableFloatingActionSubButton> hiddenSubItems = new HashSet<>();
    private boolean subItemsOpen = false;
    private float downRawX;
    private float downRawY;
    /**
     * Offset from the raw finger position to the button's position at the press, so the button
     * keeps the same grip point while dragged.
     */
    private float dX;
    private float dY;

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (subItemsOpen) {
                    closeFabSubItems();
                } else {
                    openFabSubItems();
                }
            }
        });
    }

    public void addSubItem(MovableFloatingActionSubButton subItem) {
        subItems.add(subItem);
    }

    /**
     * Says whether subItem is offered when the menu opens.
     */
    public void setSubItemsShow(MovableFloatingActionSubButton subItem, boolean show) {
        if (show) {
            hiddenSubItems.remove(subItem);
        } else {
            hiddenSubItems.add(subItem);
        }
    }

    private void openFabSubItems() {
        subItemsOpen = true;
        // Positions are set before the buttons become visible, so they never show up at an old
        // spot.
        setSubItemsXY(getX(), getY());
        for (MovableFloatingActionSubButton subItem : subItems) {
            if (!hiddenSubItems.contains(subItem)) {
                subItem.setVisibility(VISIBLE);
            }
        }
    }

    public void closeFabSubItems() {
        subItemsOpen = false;
        for (MovableFloatingActionSubButton subItem : subItems) {
            // INVISIBLE, not GONE, keeps their measured size, which setSubItemsXY reads through
            // getWidth and getHeight.
            subItem.setVisibility(INVISIBLE);
        }
    }

    /**
     * Lines the offered sub-buttons up beside this button at (x, y): above it where they fit, else below.
     */
    public void setSubItemsXY(float x, float y) {
        // Each offered sub-button takes a slot one button height tall.
        float step = getHeight();
        int offered = subItems.size() - hiddenSubItems.size();
        float itemY = y;
        for (MovableFloatingActionSubButton subItem : subItems) {
            if (hiddenSubItems.contains(subItem)) {
                continue;
            }
            // Slots go up when all offered slots fit above y, otherwise down. For example, with
            // height 100 and two offered: at y 250 they land at 150 and 50; at y 150, which is
            // under 200, they land at 250 and 350.
            itemY += y >= offered * step ? -step : step;
            // Centres each sub-button horizontally on this button, and vertically on its slot on
            // the next line.
            subItem.setX(x + (getWidth() - subItem.getWidth()) / 2f);
            subItem.setY(itemY + (getHeight() - subItem.getHeight()) / 2f);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                dX = getX() - downRawX;
                dY = getY() - downRawY;
                return true;
            case MotionEvent.ACTION_MOVE:
                View parent = (View) getParent();
                // Finger position plus the press offset, clamped so the button stays fully inside
                // its parent; with a parent 500 wide and a button 100 wide, x runs from 0 to 400.
                float x = Math.max(0, Math.min(parent.getWidth() - getWidth(), event.getRawX() + dX));
                float y = Math.max(0, Math.min(parent.getHeight() - getHeight(), event.getRawY() + dY));
                setX(x);
                setY(y);
                // Sub-buttons follow only while the menu is open; closed ones are placed again on
                // the next open.
                if (subItemsOpen) {
                    setSubItemsXY(x, y);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getRawX() - downRawX) < CLICK_DRAG_TOLERANCE
                        && Math.abs(event.getRawY() - downRawY) < CLICK_DRAG_TOLERANCE) {
                    // performClick runs the click listener, which toggles the menu, and its result
                    // is returned.
                    return performClick();
                }
                // A drag still consumes the release, so no click follows it.
                return true;
            default:
                // Other actions, such as cancel, are not handled; the button stays where the last
                // move left it.
                return false;
        }
    }
}
