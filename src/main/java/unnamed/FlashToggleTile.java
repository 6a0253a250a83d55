package unnamed;

import android.content.Context;

public final class FlashToggleTile extends BaseTile {

	public FlashToggleTile(Context paramContext, QsModel paramQsModel, CustomizeTileView paramCustomizeTileView) {
		super(paramContext, paramQsModel, paramCustomizeTileView);
	}

	@Override
	public final void onStateChanged(boolean newState) {
		// Forwards the state to the parent, which must be a TileContainer or the cast throws
		// ClassCastException.
		super.onStateChanged(newState);
		((TileContainer) parent).onStateChanged(newState);
	}
}
