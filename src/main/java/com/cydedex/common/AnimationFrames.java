/*
 * Holds static arrays of drawable resource ids for frame animations, each array listing its frames
 * in display order. The class is abstract and has only static members, so its arrays are read
 * directly and no instance is made.
 */
package com.cydedex.common;

import com.cydedex.AppResources;

public abstract class AnimationFrames
{
    /**
     * Four frames, shown in order 1 to 4.
     */
    public static final int[] WAITING_WIFI_FRAMES =
            {
                    AppResources.drawable.adddev_waiting_wifi_1,
                    AppResources.drawable.adddev_waiting_wifi_2,
                    AppResources.drawable.adddev_waiting_wifi_3,
                    AppResources.drawable.adddev_waiting_wifi_4
            };

    /**
     * Both entries are the same drawable, so stepping through this array shows no visible change.
     */
    public static final int[] PUSH_BUTTON_ICONS =
            {
                    AppResources.drawable.adddev_push_btn_icon,
                    AppResources.drawable.adddev_push_btn_icon
            };

    /**
     * Five camera frames, shown in order 1 to 5.
     */
    public static final int[] TALKING_ANIMATE_FRAMES_A =
            {
                    AppResources.drawable.talking_camera_animate_1,
                    AppResources.drawable.talking_camera_animate_2,
                    AppResources.drawable.talking_camera_animate_3,
                    AppResources.drawable.talking_camera_animate_4,
                    AppResources.drawable.talking_camera_animate_5
            };

    /**
     * Holds the same five drawables in the same order as TALKING_ANIMATE_FRAMES_A.
     */
    public static final int[] TALKING_ANIMATE_FRAMES_B =
            {
                    AppResources.drawable.talking_camera_animate_1,
                    AppResources.drawable.talking_camera_animate_2,
                    AppResources.drawable.talking_camera_animate_3,
                    AppResources.drawable.talking_camera_animate_4,
                    AppResources.drawable.talking_camera_animate_5
            };
}
