package com.solteno.activity;

/**
 * The app picker of the camera slot: ChooseClockSettings storing under "camera_application".
 */
public class ChooseCameraSettings extends ChooseClockSettings {

    public ChooseCameraSettings() {
        key = "camera_application";
    }
}
