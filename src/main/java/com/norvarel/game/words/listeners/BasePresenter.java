package com.norvarel.game.words.listeners;

/**
 * Holds the view of a screen between attachView and detachView. getView returns null once the
 * view is detached, so callbacks that answer late do nothing.
 */
public class BasePresenter<V extends BaseView> {

    private V view;

    public void attachView(V view) {
        this.view = view;
        onAttachView();
    }

    /**
     * Called when the view is attached, before start().
     */
    public void onAttachView() {
    }

    /**
     * Called once the view is attached.
     */
    public void start() {
    }

    public V getView() {
        return view;
    }

    public void detachView() {
        detach();
        view = null;
    }

    /**
     * Called while the view is still attached, just before it is released.
     */
    public void detach() {
    }
}
