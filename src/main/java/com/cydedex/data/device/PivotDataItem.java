/*
 * Carries one irrigation-pivot entry, a label plus seven ints. It can be cloned and passed between
 * Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel must handle the
 * fields in the same order: kind, label, start, end, step, level, weight, rank.
 */
package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 灌溉机枢纽信息
 */
public class PivotDataItem implements Cloneable, Parcelable {

	/**
	 * Reads each field in exactly the order writeToParcel writes it; moving one read or write
	 * shifts every later value into the wrong field.
	 */
	public static final Parcelable.Creator<PivotDataItem> CREATOR = new Parcelable.Creator() {

		@Override
		public PivotDataItem createFromParcel(Parcel source) {
			PivotDataItem pivotData = new PivotDataItem();
			pivotData.kind = source.readInt();
			pivotData.label = source.readString();
			pivotData.start = source.readInt();
			pivotData.end = source.readInt();
			pivotData.step = source.readInt();
			pivotData.level = source.readInt();
			pivotData.weight = source.readInt();
			pivotData.rank = source.readInt();
			return pivotData;
		}

		@Override
		public PivotDataItem[] newArray(int size) {
			return new PivotDataItem[size];
		}
	};

	public int kind;
	public String label;
	public int start;
	public int end;
	public int step;
	public int level;
	public int weight;
	public int rank;

	/**
	 * super.clone makes a shallow field copy, so the clone shares the same label String reference.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(kind);
		dest.writeString(label);
		dest.writeInt(start);
		dest.writeInt(end);
		dest.writeInt(step);
		dest.writeInt(level);
		dest.writeInt(weight);
		dest.writeInt(rank);
	}

}
