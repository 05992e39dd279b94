/*
 * Click handler that selects the held category's id on the state, using the scope.
 */
package eu.lanranor.premiumtv

import kotlinx.coroutines.CoroutineScope

private class CategoryClick(val c:Category,val st:VodState,val scope:CoroutineScope) : Function0<Unit> {
  override fun invoke() {
    st.selectCategory(scope,c.id)
  }
}
