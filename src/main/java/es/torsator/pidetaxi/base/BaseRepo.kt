/*
 * Runs Rx streams on the IO scheduler and delivers results on the Android main thread.
 * Subscriptions go into one CompositeDisposable so that unsubscribe can dispose them together.
 * Subclasses call the protected loadNetwork overloads with lambdas or a ResponseCallback.
 */
package es.torsator.pidetaxi.base

import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

abstract class BaseRepo {
    /**
     * Shared by every overload that adds to it; clear() disposes its members but leaves it usable
     * for later additions.
     */
    private val disposable: CompositeDisposable = CompositeDisposable()

    private fun <T> loadNetwork(observable: Observable<T>): Observable<T> {
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    private fun loadNetwork(observable: Completable): Completable {
        return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    protected fun <T> loadNetwork(observable: Observable<T>, success: (T)->Unit, error: (Throwable)->Unit) = disposable.add(
        loadNetwork(observable).subscribe({ success(it) }, {
            error(it)
        })
    )

    /**
     * For each item, logic runs after success, because doAfterNext fires only once the
     * subscriber's onNext has returned.
     */
    protected fun <T> loadNetwork(observable: Observable<T>, logic: (T)->Unit, success: (T)->Unit, error: (Throwable)->Unit) = disposable.add(
        loadNetwork(observable)
            .doAfterNext { logic(it) }
            .subscribe({ success(it) }, {
                error(it)
            })
    )

    protected fun <T> loadNetwork(
        observable: Observable<T>,
        responseCallback: ResponseCallback<T>
    ) {
        this.loadNetwork(observable).subscribe(responseCallback)
    }

    protected fun loadNetwork(completable: Completable, success: ()->Unit, error: (Throwable)->Unit) {
        this.disposable.add(loadNetwork(completable).subscribe ({ success() }, {
            error(it)
        }))
    }

    /**
     * Lets a subclass track a subscription it built itself; returns false if the composite has
     * been disposed.
     */
    protected fun loadNetwork(disposable: Disposable): Boolean {
        return this.disposable.add(disposable)
    }

    fun unsubscribe() {
        disposable.clear()
    }
}
