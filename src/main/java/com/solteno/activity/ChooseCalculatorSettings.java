package com.solteno.activity;

/**
 * The app picker of the calculator slot: ChooseClockSettings storing under "calculator_application".
 */
public class ChooseCalculatorSettings extends ChooseClockSettings {

    public ChooseCalculatorSettings() {
        key = "calculator_application";
    }
}
