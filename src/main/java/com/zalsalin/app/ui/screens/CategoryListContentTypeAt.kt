/*
 * Looks up the category at an index of items and returns whatever contentType gives for it.
 */
package com.zalsalin.app.ui.screens

import com.zalsalin.app.ui.theme.CategoryIdentity

public class CategoryListContentTypeAt(
  public val contentType: (CategoryIdentity) -> Any?,
  public val items: List<CategoryIdentity>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
