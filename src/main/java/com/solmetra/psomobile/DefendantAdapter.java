/*
 * Shows each DefendantItem as a row with the defendant's name and a checkbox. The checkbox is
 * drawn from the item's selected field, which row taps flip. Selection lives only in the shared
 * item objects, so whoever owns the list reads the choices straight from it.
 */
package com.solmetra.psomobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of the additional defendants list. The list is the screen's own, so items it adds show after
 * notifyDataSetChanged. A row tap toggles the item's selection.
 */
class DefendantAdapter extends BaseAdapter
{
  private final LayoutInflater inflater;
  private final List<AdditionalDefendantsScreen.DefendantItem> items;

  DefendantAdapter(Context context, List<AdditionalDefendantsScreen.DefendantItem> items)
  {
    this.inflater = LayoutInflater.from(context);
    this.items = items;
  }

  @Override
  public int getCount()
  {
    return items.size();
  }

  @Override
  public Object getItem(int position)
  {
    return items.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // The id is just the position; items carry no id of their own here.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // A recycled row is rebound below, so it shows this position's data.
    if(null == convertView)
      convertView = inflater.inflate(R.layout.additional_defendant_item, parent, false);

    final AdditionalDefendantsScreen.DefendantItem item = items.get(position);

    ((TextView)convertView.findViewById(R.id.tvDefendantName)).setText(item.defendant.defendantName);
    ((CheckBox)convertView.findViewById(R.id.cbSelectedItem)).setChecked(item.selected);
    // The click listener is replaced on every bind, so a recycled row toggles the item it now
    // shows.
    convertView.setOnClickListener((v) ->
    {
      item.selected = !item.selected;
      // Redrawing rebinds each checkbox from item.selected; the checkbox itself holds no state.
      notifyDataSetChanged();
    });

    return convertView;
  }
}
