/*
 * Returns the key that key gives for the category at an index of items.
 */
package com.zalsalin.app.ui.screens

import com.zalsalin.app.ui.theme.CategoryIdentity

public class CategoryListKeyAt(public val key: (CategoryIdentity) -> Any, public val
        items: List<CategoryIdentity>) : (Int) -> Any {
  public override fun invoke(index: Int): Any = key(items[index])
}
