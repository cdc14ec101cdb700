/*
 * Lets the event manager reveal or hide a banner page once loading completes.
 */
package com.evraren.internal.event;

public interface ISelvasEventPage {

    public void setVisibility(boolean isShow, int count);
}
