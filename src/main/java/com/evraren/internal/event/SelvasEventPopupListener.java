package com.evraren.internal.event;

/**
 * 이벤트 배너 갯수, 상태관리를 위한 클래스
 */

public interface SelvasEventPopupListener {

    /**
     * withFinishAll true ends every banner at once; false closes just this one.
     */
    public void onFinish(int bannerId, boolean isCheckShowOption, boolean withFinishAll);

    /**
     * Called once per finished or failed load; didLoaded marks the banner as loaded.
     */
    public void onLoad(ISelvasEventPage eventPage, int bannerId, boolean didLoaded);
}
