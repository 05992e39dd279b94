package eu.lanranor.premiumtv

// Movies start playing directly, series open their detail screen.
private class PosterClick(val st:VodState,val index:Int,val nav:Nav,val item:Item,val isMovies:Boolean) : Function0<Unit> {
  override fun invoke() {
    // Records the clicked position before leaving the screen.
    st.lastIndex = index;
    if(isMovies)nav.go(Screen.PlayVod(item,item.name))else nav.go(Screen.SeriesDetail(item))
  }
}
