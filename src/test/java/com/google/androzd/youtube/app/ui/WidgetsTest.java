/*
 * Builds each reusable widget in code, giving it the attributes a layout would through Robolectric
 * attribute sets, then checks what it does with them. The tab row and card tests record listener
 * calls in the shared events list and compare its order. The other tests check the button's glow
 * through a canvas that counts text draws, the toolbar helper's tag passing, and the paged grid
 * and list handing their attributes on to the inner view. card() and glowDraws() are the helpers
 * these tests build on.
 */
package com.google.androzd.youtube.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.androzd.youtube.R;
import com.google.androzd.youtube.core.adapter.ArrayListAdapter;
import com.google.androzd.youtube.core.ui.PagedGridView;
import com.google.androzd.youtube.core.ui.PagedListView;
import com.google.androzd.youtube.core.ui.TabRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Issue 10: the reusable widgets, each set up as a layout would set it up. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test object for each test method, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void tabRow() {
        // The tabBackground attribute is checked at the end against each tab's background
        // resource.
        TabRow row = new TabRow(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tabBackground, "@drawable/black_circle").build());
        row.addTab(R.string.app_name);
        for (int i = 1; i < 6; i++) {
            row.addTab("Tab " + i);
        }
        row.setOnTabClickListener(index -> events.add("click " + index));
        row.setOnTabFocusListener(index -> events.add("focus " + index));
        // A tab added by resource id shows that string's text, here the app_name value.
        assertEquals("Video", ((TextView) row.getTabAt(0)).getText().toString());
        row.getTabAt(2).performClick();
        // focusTab reports nothing at once; the "focus 3" event only appears after measure and
        // layout.
        row.focusTab(3, false);
        assertEquals(List.of("click 2"), events);
        // Six tabs in a 120-pixel-wide row do not fit, so the row has to scroll to show tab 3.
        row.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 120, 40);
        assertEquals(List.of("click 2", "focus 3"), events);
        for (int i = 0; i < row.getTabCount(); i++) {
            // After the click on tab 2 and the focus on tab 3, only tab 3 is selected.
            assertEquals(i == 3, row.getTabAt(i).isSelected());
        }
        View tab = row.getTabAt(3);
        assertTrue(row.getScrollX() > 0);
        // The scroll centres the tab: a tab from 150 to 210 in a 120-wide row gives (150 + 210 −
        // 120) / 2 = 120, which puts the tab's middle, 180, at the row's middle.
        assertEquals((tab.getLeft() + tab.getRight() - row.getWidth()) / 2, row.getScrollX());
        assertEquals(R.drawable.black_circle, shadowOf(tab.getBackground()).getCreatedFromResId());
    }

    @Test
    public void cardLayoutHelper() {
        FrameLayout frame = new FrameLayout(context);
        // Ids 1, 2 and 3 with titles in their tags; the untitled card should not be listed.
        View a = card(frame, 1, "A"), untitled = card(frame, 2, null), b = card(frame, 3, "B");
        ListView list = new ListView(context);
        // The last argument is the card selected first, card 1, which is why list position 0
        // starts checked.
        CardLayoutHelper helper = CardLayoutHelper.createCardLayoutHelper(list,
                android.R.layout.simple_list_item_1, frame, 1);
        helper.setCardListener(new CardLayoutHelper.CardListener() {
            public void onCardSelected(int id) { events.add("select " + id); }
            public void onCardUnselected(int id) { events.add("unselect " + id); }
        });
        // Two titled cards make two items, with "B" at position 1.
        assertEquals(2, helper.getCount());
        assertEquals("B", helper.getItem(1));
        assertEquals(0, list.getCheckedItemPosition());
        list.performItemClick(null, 1, 1);
        // Clicking position 1 unselects card 1 and selects card 3, leaving only card 3 visible.
        assertEquals(List.of("unselect 1", "select 3"), events);
        assertEquals(List.of(View.GONE, View.GONE, View.VISIBLE),
                List.of(a.getVisibility(), untitled.getVisibility(), b.getVisibility()));
        helper.setSelectedCard(2);
        // The untitled card can be selected but has no list position, so nothing stays checked.
        assertEquals(AbsListView.INVALID_POSITION, list.getCheckedItemPosition());
        assertEquals(View.VISIBLE, untitled.getVisibility());
        helper.setSelectedCard(99);
        assertEquals(2, helper.getSelectedCard());
        // An unknown id changes nothing: the count stays at the 4 events of the two selections
        // (unselect 1, select 3, unselect 3, select 2).
        assertEquals(4, events.size());
    }

    @Test
    public void glowingButtonGlowsOnlyWhenFocusedSelectedOrPressed() {
        GlowingButton button = new GlowingButton(context);
        button.setText("Play");
        assertEquals(0, glowDraws(button));
        button.setSelected(true);
        // While selected, one draw makes six drawText calls.
        assertEquals(6, glowDraws(button));
        button.setSelected(false);
        button.setPressed(true);
        assertEquals(6, glowDraws(button));
        button.setPressed(false);
        // The button needs to be focusable in touch mode for requestFocus to succeed in touch
        // mode.
        button.setFocusableInTouchMode(true);
        assertTrue(button.requestFocus());
        assertEquals(6, glowDraws(button));
    }

    @Test
    public void toolbarHelperPassesTheItemAsTag() {
        List<Object> tags = new ArrayList<>();
        View view = new View(context);
        // attachToView puts the item in the view's tag, and the click listener reads it back from
        // the clicked view.
        new ToolbarHelper<String>(v -> tags.add(v.getTag())).attachToView(view, "share");
        view.performClick();
        assertEquals(List.of("share"), tags);
    }

    @Test
    public void pagedViewsPassTheirAttributesOn() {
        PagedGridView paged = new PagedGridView(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.numColumns, "3")
                .addAttribute(android.R.attr.horizontalSpacing, "4px")
                .addAttribute(android.R.attr.verticalSpacing, "5px")
                .addAttribute(android.R.attr.columnWidth, "50px")
                .addAttribute(android.R.attr.stretchMode, "spacingWidth")
                .addAttribute(R.attr.gridGravity, "center")
                .addAttribute(R.attr.emptyText, "Nothing here")
                .addAttribute(R.attr.statusViewLayout, "@layout/tab_row_tab")
                .addAttribute(R.attr.maxItems, "2").build());
        GridView grid = (GridView) paged.getItemsView();
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // "4px", "5px" and "50px" come back as 4, 5 and 50, "spacingWidth" as STRETCH_SPACING and
        // "center" as Gravity.CENTER.
        assertEquals(List.of(3, 4, 5, 50, GridView.STRETCH_SPACING, Gravity.CENTER),
                List.of(grid.getNumColumns(), grid.getRequestedHorizontalSpacing(), grid.getVerticalSpacing(),
                        grid.getRequestedColumnWidth(), grid.getStretchMode(), grid.getGravity()));
        paged.showEmpty();
        assertEquals("Nothing here", paged.getEmptyText().toString());
        assertTrue(paged.getStatusView() instanceof TextView);
        ArrayListAdapter<String> adapter = new ArrayListAdapter<String>() {
            public View getView(int position, View convertView, ViewGroup parent) {
                return new View(context);
            }
        };
        adapter.addAll(List.of("a", "b", "c"));
        paged.setAdapter(adapter);
        assertSame(adapter, grid.getAdapter());
        // With maxItems 2, the grid is expected to count 2 items although the adapter holds three
        // strings.
        assertEquals(2, grid.getCount());

        PagedListView pagedList = new PagedListView(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.divider, "#ff00ff00")
                .addAttribute(android.R.attr.choiceMode, "multipleChoice").build());
        ListView list = (ListView) pagedList.getItemsView();
        // A colour string given as divider becomes a ColorDrawable of that colour.
        assertEquals(0xff00ff00, ((ColorDrawable) list.getDivider()).getColor());
        assertEquals(ListView.CHOICE_MODE_MULTIPLE, list.getChoiceMode());
    }

    private static View card(FrameLayout frame, int id, String title) {
        View card = new View(frame.getContext());
        card.setId(id);
        card.setTag(title);
        frame.addView(card);
        return card;
    }

    /** How many times the button drew a whole string, as only its glow does. */
    private static int glowDraws(GlowingButton button) {
        // A one-element array, because the anonymous Canvas can only change a final variable's
        // contents.
        int[] count = {0};
        // Only the String overload of drawText is counted; all other drawing still reaches the 200
        // by 50 bitmap.
        button.draw(new Canvas(Bitmap.createBitmap(200, 50, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                count[0]++;
            }
        });
        return count[0];
    }
}
