package com.belmedor.areabusassistant.view;

/**
 * A view that can be shown and hidden by whatever holds it.
 */
public interface ViewBaseAction {

	public void hide();

	public void show();
}
