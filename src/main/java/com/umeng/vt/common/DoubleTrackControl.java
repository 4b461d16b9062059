/*
 * Public switch that turns double tracking on or off; each method passes the call straight to
 * EventFacade.
 */
package com.umeng.vt.common;

import com.umeng.vt.facade.EventFacade;

/**
 * 控制双回传的开启和关闭
 */
public class DoubleTrackControl {

    /**
     * 开启双回传
     */
    public static void openDoubleTrack() {
        EventFacade.openDoubleTrack();
    }

    /**
     * 关闭双回传
     */
    public static void closeDoubleTrack() {
        EventFacade.closeDoubleTrack();
    }
}
