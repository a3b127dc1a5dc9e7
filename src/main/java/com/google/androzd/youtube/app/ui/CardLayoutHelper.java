/*
 * Turns a FrameLayout into a stack of cards shown one at a time, and serves the titles of its
 * tagged children to a selector list as an adapter. The constructor scans the children, maps list
 * positions to view ids both ways and hides every child. A click or selection in the list, or a
 * direct setSelectedCard call, hides the old card, shows the new one, moves the selector to match
 * and tells the CardListener. The list subclass also keeps the shown card's row checked.
 */
package com.google.androzd.youtube.app.ui;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardLayoutHelper extends BaseAdapter
  implements AdapterView.OnItemSelectedListener
{
  private CardListener listener;
  private final FrameLayout cardLayout;
  /**
   * Inverse of cardIdsToPositions. Both hold only tagged children, so untagged cards have no list
   * position.
   */
  protected final Map<Integer, Integer> positionsToCardIds;
  protected final Map<Integer, Integer> cardIdsToPositions;
  private final AdapterView<? super BaseAdapter> selectorView;
  private final List<String> titles;
  private final int textViewLayoutId;
  /**
   * Starts at 0, so a request for card id 0 is ignored as already selected.
   */
  private int selectedCardId;

  public static CardLayoutHelper createCardLayoutHelper(ListView selectorView, int textViewLayoutId, FrameLayout cardLayout, int selectedCardId)
  {
    ListCardLayoutHelper helper = new ListCardLayoutHelper(selectorView, textViewLayoutId, cardLayout);
    // The listener cannot be set yet, so showing the first card fires no callbacks.
    helper.setSelectedCard(selectedCardId);
    return helper;
  }

  private CardLayoutHelper(AdapterView<? super BaseAdapter> selectorView, int textViewLayoutId, FrameLayout cardLayout)
  {
    this.selectorView = selectorView;
    this.textViewLayoutId = textViewLayoutId;
    this.titles = new ArrayList<>();
    // The adapter is attached before titles are filled; the notifyDataSetChanged at the end
    // refreshes the list.
    this.selectorView.setAdapter(this);
    this.cardLayout = cardLayout;
    this.positionsToCardIds = new HashMap<>();
    this.cardIdsToPositions = new HashMap<>();
    selectorView.setOnItemSelectedListener(this);
    // Children tagged with a title become selectable cards; all start hidden
    int selectorPosition = 0;
    // Example: children A tagged "One", B untagged, C tagged "Two" give titles ["One","Two"] with
    // 0→A and 1→C. B is hidden and absent from the list but can still be shown by id.
    for (int i = 0; i < cardLayout.getChildCount(); i++)
    {
      View childView = cardLayout.getChildAt(i);
      // Assumes every tag is a String or null; any other tag type fails this cast.
      String title = (String)childView.getTag();
      if (!TextUtils.isEmpty(title))
      {
        this.titles.add(title);
        this.positionsToCardIds.put(selectorPosition, childView.getId());
        this.cardIdsToPositions.put(childView.getId(), selectorPosition);
        selectorPosition++;
      }
      childView.setVisibility(View.GONE);
    }
    notifyDataSetChanged();
  }

  public int getCount()
  {
    return this.titles.size();
  }

  public Object getItem(int position)
  {
    return this.titles.get(position);
  }

  public long getItemId(int position)
  {
    return position;
  }

  public void onNothingSelected(AdapterView<?> parent)
  {
  }

  public void setCardListener(CardListener listener)
  {
    this.listener = listener;
  }

  public int getSelectedCard()
  {
    return this.selectedCardId;
  }

  public void setSelectedCard(int cardId)
  {
    // Reselecting the current card does nothing, so listeners are not notified twice.
    if (cardId == this.selectedCardId)
      return;
    View cardToActivate = this.cardLayout.findViewById(cardId);
    // An id not found in the card layout is ignored and the current card stays shown.
    if (cardToActivate == null)
      return;
    View cardToDeactivate = this.cardLayout.findViewById(this.selectedCardId);
    if (cardToDeactivate != null)
    {
      cardToDeactivate.setVisibility(View.GONE);
      if (this.listener != null)
        this.listener.onCardUnselected(this.selectedCardId);
    }
    this.selectedCardId = cardId;
    cardToActivate.setVisibility(View.VISIBLE);
    Integer selectorPosition = this.cardIdsToPositions.get(this.selectedCardId);
    // A card shown by id that has no list row clears the selector instead.
    if (selectorPosition != null)
      setSelectorPosition(selectorPosition);
    else
      clearSelectorPosition();
    if (this.listener != null)
      this.listener.onCardSelected(this.selectedCardId);
  }

  protected void setSelectorPosition(int position)
  {
    this.selectorView.setSelection(position);
  }
  /**
   * Does nothing here; the list subclass overrides it to uncheck its row.
   */
  protected void clearSelectorPosition()
  {
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
    TextView textView;
    // A recycled row is reused and only its text is replaced.
    if (convertView == null)
    {
      LayoutInflater inflater = LayoutInflater.from(this.selectorView.getContext());
      textView = (TextView)inflater.inflate(this.textViewLayoutId, parent, false);
    }
    else
    {
      textView = (TextView)convertView;
    }
    textView.setText(this.titles.get(position));

    return textView;
  }

  public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
  {
    // setSelection in setSelectorPosition can fire this again with the same card, and
    // setSelectedCard then returns early.
    setSelectedCard(this.positionsToCardIds.get(position));
  }

  private static class ListCardLayoutHelper extends CardLayoutHelper
    implements AdapterView.OnItemClickListener
  {
    private final ListView listSelectorView;

    public ListCardLayoutHelper(ListView listSelectorView, int textViewLayoutId, FrameLayout cardLayout)
    {
      super(listSelectorView, textViewLayoutId, cardLayout);
      this.listSelectorView = listSelectorView;
      listSelectorView.setOnItemClickListener(this);
      // Single choice, so the row of the shown card stays checked.
      listSelectorView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    protected void clearSelectorPosition()
    {
      super.clearSelectorPosition();
      // Unchecks whichever row is checked, for a card that has no row.
      this.listSelectorView.setItemChecked(this.listSelectorView.getCheckedItemPosition(), false);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      // Clicks also select, so tapping the already selected row is a no-op.
      setSelectedCard(this.positionsToCardIds.get(position));
    }

    protected void setSelectorPosition(int position)
    {
      super.setSelectorPosition(position);
      this.listSelectorView.setItemChecked(position, true);
    }
  }

  /**
   * For a change of card, onCardUnselected for the old id comes before onCardSelected for the new
   * one.
   */
  public interface CardListener
  {
    void onCardSelected(int cardId);

    void onCardUnselected(int cardId);
  }
}
