package com.zentara.todays.weather.forecast.radar.base;

/**
 * Base class for presenters.
 * @param <V> type of {@link MvpView} passed to this presenter.
 */
public abstract class BasePresenter<V extends MvpView> {

	/**
	 * Holds the view between attachView and detachView.
	 */
	private V view;

	/**
	 * Attach a view to this presenter.
	 * @param view view to attach.
	 */
	public void attachView(V view) {
		this.view = view;
	}

	/**
	 * Detach the current view from this presenter.
	 */
	public void detachView() {
		this.view = null;
	}

	/**
	 * Returns null before attachView and after detachView, so callers must check it.
	 */
	public V getView() {
		return view;
	}

}
