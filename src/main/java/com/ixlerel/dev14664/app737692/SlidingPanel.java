/*
 * Vertical-or-horizontal layout container that reads an optional duration attribute when inflated
 * and loads a fade animation from resources. It also holds a listener that removes the panel from
 * layout once an animation it observes finishes. A nested saved-state class carries one integer
 * alongside the superclass view state through a Parcel.
 */
package com.ixlerel.dev14664.app737692;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 300 ms is used when the duration attribute is absent.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        duration = array.getInt(R.styleable.SlidingPanel_android_duration, 300);
        // The TypedArray goes back to the shared pool here, so it must not be read after this
        // call.
        array.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

	/**
	 * Fields are written after the superclass state and read back in that same order; adding a
	 * field means changing both the constructor and writeToParcel together.
	 */
	static class SavedState extends BaseSavedState {

		int savedValue;

		SavedState(Parcel in) {
			super(in);
			savedValue = in.readInt();
		}

        @Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(savedValue);
		}

		public static final Parcelable.Creator<SavedState> CREATOR
		        = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        public final void onAnimationStart(Animation animation) {

        }

        public final void onAnimationRepeat(Animation animation) {

        }

        // GONE rather than INVISIBLE, so the panel stops taking space in its parent's layout; the
        // start and repeat callbacks do nothing.
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }
    };
}
