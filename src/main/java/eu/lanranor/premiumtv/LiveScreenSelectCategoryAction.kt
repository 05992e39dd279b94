/*
 * Callback that passes the state, scope and this category's id to selectCategory when invoked.
 */
package eu.lanranor.premiumtv

import kotlinx.coroutines.CoroutineScope

internal class LiveScreenSelectCategoryAction(
  private val category: Category,
  private val st: LiveState,
  private val scope: CoroutineScope,
) : Function0<Unit> {
  override fun invoke() {
    selectCategory(st, scope, category.id)
  }
}
