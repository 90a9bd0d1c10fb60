package es.torsator.pidetaxi.base

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for the next page when the list is scrolled to its last item, unless a page is loading or
 * the last page is already shown.
 *
 * Subclasses give the paging state either as functions (getTotalPageCount(), isLastPage(),
 * isLoading()) or as properties (totalPageCount, isLastPage, isLoading): each form defaults to the
 * other, so overriding one of the two is enough. The JVM names keep the two forms apart.
 */
@Suppress("INAPPLICABLE_JVM_NAME")
abstract class RecyclerViewScrollListener(private val layoutManager: LinearLayoutManager) :
    RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val visibleItemCount = layoutManager.childCount
        val totalItemCount = layoutManager.itemCount
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

        if (!isLoading && !isLastPage) {
            if (visibleItemCount + firstVisibleItemPosition >= totalItemCount && firstVisibleItemPosition >= 0) {
                loadMoreItems()
            }
        }
    }

    abstract fun loadMoreItems()

    open val totalPageCount: Int
        @JvmName("totalPageCountValue") get() = getTotalPageCount()

    @JvmName("totalPageCountFun")
    open fun getTotalPageCount(): Int = totalPageCount

    open val isLastPage: Boolean
        @JvmName("isLastPageValue") get() = isLastPage()

    @JvmName("isLastPageFun")
    open fun isLastPage(): Boolean = isLastPage

    open val isLoading: Boolean
        @JvmName("isLoadingValue") get() = isLoading()

    @JvmName("isLoadingFun")
    open fun isLoading(): Boolean = isLoading
}
