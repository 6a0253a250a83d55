/*
 * Makes a sparse array of Parcelable values parcelable. It writes the size, then all keys as an
 * int array, then all values as a parcelable array, and the reading constructor takes them back in
 * that same order.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

public final class ParcelableSparseArray extends SparseArray<Parcelable> implements Parcelable {

	public static final Parcelable.Creator<ParcelableSparseArray> CREATOR =
			new Parcelable.ClassLoaderCreator<ParcelableSparseArray>() {
				@Override
				public ParcelableSparseArray createFromParcel(Parcel in) {
					return new ParcelableSparseArray(in, null);
				}

				@Override
				public ParcelableSparseArray createFromParcel(Parcel in, ClassLoader loader) {
					return new ParcelableSparseArray(in, loader);
				}

				@Override
				public ParcelableSparseArray[] newArray(int size) {
					return new ParcelableSparseArray[size];
				}
			};

	public ParcelableSparseArray() {
	}

	public ParcelableSparseArray(Parcel in, ClassLoader loader) {
		int N = in.readInt();
		int[] keys = new int[N];
		in.readIntArray(keys);
		// Values are rebuilt with the class loader given to the creator, or with null from the
		// one-argument form.
		Parcelable[] values = in.readParcelableArray(loader);
		for (int i = 0; i < N; ++i) {
			put(keys[i], values[i]);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		final int N = size();
		final int[] keys = new int[N];
		final Parcelable[] values = new Parcelable[N];
		// Keys and values are copied by the same index, so keys[i] stays paired with values[i]
		// after reading.
		for (int i = 0; i < N; ++i) {
			keys[i] = keyAt(i);
			values[i] = valueAt(i);
		}

		out.writeInt(N);
		out.writeIntArray(keys);
		out.writeParcelableArray(values, flags);
	}
}
