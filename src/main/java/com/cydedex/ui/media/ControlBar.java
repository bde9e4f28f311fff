/*
 * Keeps one set of media control views for the portrait layout and another for the landscape
 * layout, so that callers change both sets at once. The constructors look up the snapshot, audio
 * and fullscreen views inside the given containers, and any view a layout lacks stays null. Each
 * setter checks for null before touching a view. setFullscreen and switchLsVisibility then choose
 * which set is shown: the portrait containers, or the landscape container together with its exit
 * view.
 */
package com.cydedex.ui.media;

import android.view.View;

import com.cydedex.R;

public abstract class ControlBar {
	/**
	 * Portrait button that enters fullscreen; it pairs with lsExitScreen, which leaves it.
	 */
	public final View		ptFillScreen;
	public final View		lsExitScreen;
	public final View		ptSnap;
	public final View		ptAudio;
	public final View		lsSnap;
	public final View		lsAudio;
	public final View		ptBtnSnap;
	public final View		ptBtnAudio;
	public final View		lsBtnSnap;
	public final View		lsBtnAudio;
	public final View		ptCtrl_1;
	public final View		ptCtrl_2;
	public final View		lsCtrl;
	/**
	 * Written by setFullscreen so subclasses can tell which set of controls is currently shown.
	 */
	protected boolean		isFullscreen	= false;

	/**
	 * Single portrait container: snapshot, audio and fullscreen are all looked up in pt_1, and
	 * ptCtrl_2 stays null.
	 */
	public ControlBar(View pt_1 , View ls , View exit) {
		ptCtrl_1 = pt_1;
		ptCtrl_2 = null;
		lsCtrl = ls;
		ptFillScreen = pt_1.findViewById(R.id.control_fullscreen);
		lsExitScreen = exit;
		ptSnap = pt_1.findViewById(R.id.control_snapshot);
		ptAudio = pt_1.findViewById(R.id.control_audio);

		lsSnap = ls.findViewById(R.id.control_snapshot);
		lsAudio = ls.findViewById(R.id.control_audio);

		// The inner buttons are looked up only inside their wrapper views, so a missing wrapper
		// leaves its button null as well.
		ptBtnSnap = ptSnap != null ? ptSnap.findViewById(R.id.btn_snapshot) : null;
		ptBtnAudio = ptAudio != null ? ptAudio.findViewById(R.id.btn_audio) : null;

		lsBtnSnap = lsSnap != null ? lsSnap.findViewById(R.id.btn_snapshot) : null;
		lsBtnAudio = lsAudio != null ? lsAudio.findViewById(R.id.btn_audio) : null;
	}

	/**
	 * Split portrait layout: the snapshot wrapper is looked up in pt_2, while audio and fullscreen
	 * come from pt_1.
	 */
	public ControlBar(View pt_1 , View pt_2 , View ls , View exit) {
		ptCtrl_1 = pt_1;
		ptCtrl_2 = pt_2;
		lsCtrl = ls;
		ptFillScreen = pt_1.findViewById(R.id.control_fullscreen);
		lsExitScreen = exit;

		ptSnap = pt_2.findViewById(R.id.control_snapshot);
		ptAudio = pt_1.findViewById(R.id.control_audio);

		lsSnap = ls.findViewById(R.id.control_snapshot);
		lsAudio = ls.findViewById(R.id.control_audio);

		ptBtnSnap = ptSnap != null ? ptSnap.findViewById(R.id.btn_snapshot) : null;
		ptBtnAudio = ptAudio != null ? ptAudio.findViewById(R.id.btn_audio) : null;

		lsBtnSnap = lsSnap != null ? lsSnap.findViewById(R.id.btn_snapshot) : null;
		lsBtnAudio = lsAudio != null ? lsAudio.findViewById(R.id.btn_audio) : null;
	}

	public void setSnapClickListener(View.OnClickListener listener) {
		if (null != ptBtnSnap)
			ptBtnSnap.setOnClickListener(listener);
		if (null != lsBtnSnap)
			lsBtnSnap.setOnClickListener(listener);
	}

	public void setAudioClickListener(View.OnClickListener listener) {
		if (null != ptBtnAudio)
			ptBtnAudio.setOnClickListener(listener);
		if (null != lsBtnAudio)
			lsBtnAudio.setOnClickListener(listener);
	}

	public void setScreenClickListener(View.OnClickListener listener) {
		if (ptFillScreen != null)
			ptFillScreen.setOnClickListener(listener);
		if (null != lsExitScreen)
			lsExitScreen.setOnClickListener(listener);
	}

	public void setSnapVisibility(int visibility) {
		if (null != ptSnap)
			ptSnap.setVisibility(visibility);

		if (null != lsSnap)
			lsSnap.setVisibility(visibility);
	}

	public void setAudioVisibility(int visibility) {
		if (null != ptAudio)
			ptAudio.setVisibility(visibility);

		if (null != lsAudio)
			lsAudio.setVisibility(visibility);
	}

	/**
	 * Enabling acts on the inner buttons, whereas setSnapVisibility acts on their wrapper views.
	 */
	public void setSnapEnabled(boolean enabled) {
		if (null != ptBtnSnap)
			ptBtnSnap.setEnabled(enabled);
		if (null != lsBtnSnap)
			lsBtnSnap.setEnabled(enabled);
	}

	public void setAudioEnabled(boolean enabled) {
		if (null != ptBtnAudio)
			ptBtnAudio.setEnabled(enabled);
		if (null != lsBtnAudio)
			lsBtnAudio.setEnabled(enabled);
	}

	/**
	 * Only the portrait fullscreen button is affected; the landscape exit view keeps its state.
	 */
	public void setScreenEnabled(boolean enabled) {
		if (null != ptFillScreen)
			ptFillScreen.setEnabled(enabled);
	}

	public void setAudioSelected(boolean selected) {
		if (null != ptBtnAudio)
			ptBtnAudio.setSelected(selected);
		if (null != lsBtnAudio)
			lsBtnAudio.setSelected(selected);
	}

	/**
	 * Any state other than VISIBLE, including INVISIBLE, counts as hidden and is turned to
	 * VISIBLE. The exit view always ends up in the same state as the landscape bar. Unlike the
	 * setters, this method needs lsCtrl and lsExitScreen to be non-null.
	 */
	public void switchLsVisibility() {
		if (lsCtrl.getVisibility() != View.VISIBLE) {
			lsCtrl.setVisibility(View.VISIBLE);
			lsExitScreen.setVisibility(View.VISIBLE);
		} else {
			lsCtrl.setVisibility(View.GONE);
			lsExitScreen.setVisibility(View.GONE);
		}
	}

	public void setScreenVisiblity(int visiblity) {
		if (ptFillScreen != null)
			ptFillScreen.setVisibility(visiblity);
	}

	/**
	 * The two modes are exclusive. Entering fullscreen hides both portrait containers and shows
	 * the landscape bar and exit view; leaving does the reverse. ptCtrl_2 is null-checked because
	 * the three-argument constructor leaves it unset.
	 */
	public void setFullscreen(boolean enabled) {
		isFullscreen = enabled;
		if (enabled) {
			ptCtrl_1.setVisibility(View.GONE);
			if (null != ptCtrl_2)
				ptCtrl_2.setVisibility(View.GONE);
			lsExitScreen.setVisibility(View.VISIBLE);
			lsCtrl.setVisibility(View.VISIBLE);

		} else {
			ptCtrl_1.setVisibility(View.VISIBLE);
			if (null != ptCtrl_2)
				ptCtrl_2.setVisibility(View.VISIBLE);
			lsExitScreen.setVisibility(View.GONE);
			lsCtrl.setVisibility(View.GONE);
		}
	}
}
