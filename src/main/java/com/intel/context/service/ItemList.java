/*
 * A read-only indexed view over a list it does not copy; at throws for an index outside zero to
 * count minus one.
 */
package com.intel.context.service;

import java.util.List;

/**
 * Items returned by the historical engine, oldest first.
 */
public class ItemList {
  private final List<Item> items;

  public ItemList(List<Item> items) {
    this.items = items;
  }

  public int count() {
    return items.size();
  }

  public Item at(int index) {
    return items.get(index);
  }
}
