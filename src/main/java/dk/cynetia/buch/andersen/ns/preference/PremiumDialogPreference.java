/*
 * Base class for dialog preferences that only open when an UnlockGate reports them unlocked. While
 * locked, the title and summary are drawn in the disabled color, and clicks go to the gate instead
 * of opening the dialog.
 */
package dk.cynetia.buch.andersen.ns.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import dk.cynetia.buch.andersen.ns.R;

public abstract class PremiumDialogPreference extends DialogPreference {

	private UnlockGate gate;

	PremiumDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	PremiumDialogPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setGate(UnlockGate gate) {
		this.gate = gate;
	}

	/**
	 * Without a gate set, the preference counts as locked.
	 */
	boolean isUnlocked() {
		return gate != null && gate.isUnlocked();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		boolean paid = isUnlocked();

		TextView title = view.findViewById(android.R.id.title);
		if (title != null) {
			title.setTextColor(ContextCompat.getColor(getContext(),
					paid ? R.color.colorPrimaryText : R.color.colorDisabledText));
		}
		TextView summary = view.findViewById(android.R.id.summary);
		if (summary != null) {
			summary.setTextColor(ContextCompat.getColor(getContext(),
					paid ? R.color.colorSecondaryText : R.color.colorDisabledText));
		}
	}

	@Override
	protected void onClick() {
		if (!isUnlocked()) {
			gate.onLocked();
		}
		else {
			super.onClick();
		}
	}

	/**
	 * Supplied by the host through setGate; onLocked handles clicks while the preference is
	 * locked.
	 */
	public interface UnlockGate {
		boolean isUnlocked();

		void onLocked();
	}
}
