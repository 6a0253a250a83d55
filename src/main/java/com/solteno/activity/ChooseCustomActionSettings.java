package com.solteno.activity;

import java.util.ArrayList;

/**
 * The app picker of a custom panel slot: the chosen package goes into the slot of
 * "favorite_action_choose" that the int extra "extra_custom_action" names.
 */
public class ChooseCustomActionSettings extends ChooseClockSettings {

    private int getSlot() {
        return getIntent().getIntExtra("extra_custom_action", 0);
    }

    @Override
    protected String getSavedPackage() {
        ArrayList<String> favorites = CustomizeControls.getFavorites(this);
        return getSlot() < favorites.size() ? favorites.get(getSlot()) : "";
    }

    @Override
    protected void savePackage(String packName) {
        ArrayList<String> favorites = CustomizeControls.getFavorites(this);
        favorites.set(getSlot(), packName);
        CustomizeControls.saveFavorites(this, favorites);
    }
}
