/*
 * A LinearLayout that reads a transition duration from its XML attributes and loads a fade
 * animation when it is built. It also holds a listener that removes the panel from layout once an
 * animation ends, and a SavedState that carries one int through a Parcel.
 */
package com.dorrazo.mp3.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
	/**
	 * Used as the duration when the layout does not set the duration attribute.
	 */
	private final int TransitionDefaultDuration = 300;

	private boolean visible = false;
	private int duration = TransitionDefaultDuration;
	private Animation fadeAnimation = null;

	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Passing no default style means only the attributes written on this view are read.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		duration = typedArray.getInt(R.styleable.SlidingPanel_duration, TransitionDefaultDuration);
		// The TypedArray must be recycled once read, so it is released back to the framework.
		typedArray.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE also frees the panel's space in the layout, unlike INVISIBLE.
			setVisibility(GONE);
		}
		@Override
		public void onAnimationRepeat(Animation animation) { } 
		@Override
		public void onAnimationStart(Animation animation) { }
	};

	static class SavedState extends BaseSavedState {
        int savedValue;

        private SavedState(Parcel parcel) {
            super(parcel);
            // The read order must mirror writeToParcel: superclass state first, then this int.
            savedValue = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(savedValue);
        }

        /**
         * Parcelable requires this static CREATOR so the framework can rebuild the saved state
         * from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
