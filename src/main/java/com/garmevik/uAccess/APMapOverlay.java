/*
 * Map overlay that keeps its own list of OverlayItem markers, each drawn with one marker image
 * anchored at its bottom centre. Tapping an item opens a dialog titled with the item's name,
 * offering Navigate, handled by a NavigationClickListener, or Close.
 */
package com.garmevik.uAccess;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class APMapOverlay extends ItemizedOverlay
{

  private ArrayList items = new ArrayList();
  Context context;

  public APMapOverlay(Context context, Drawable marker)
  {
    super(boundCenterBottom(marker));
    this.context = context;
  }

  public void addItem(OverlayItem item)
  {
    items.add(item);
    // Focus is reset and populate called after every change so the base overlay rereads size() and
    // createItem() from the new list.
    setLastFocusedIndex(-1);
    populate();
  }

  public void clearItems()
  {
    items.clear();
    setLastFocusedIndex(-1);
    populate();
  }

  @Override
  protected OverlayItem createItem(int index)
  {
    return (OverlayItem) items.get(index);
  }

  @Override
  public int size()
  {
    return items.size();
  }

  @Override
  protected boolean onTap(int index)
  {
    OverlayItem item = (OverlayItem) items.get(index);
    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    dialog.setTitle(item.getTitle());
    dialog.setPositiveButton("Navigate", new NavigationClickListener(this, item));
    dialog.setNegativeButton("Close", null);
    dialog.show();
    return true;
  }
}
